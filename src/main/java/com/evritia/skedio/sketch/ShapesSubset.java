package com.evritia.skedio.sketch;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * An implementation of SelectionSource that lets you push entities on
 *  to build a subset of SketchItem's, kept as a tree of nodes that follows
 *  the group hierarchy.
 * 
 * As you add new entities, fully selected groups are collapsed into their
 *  owner.
 */
public class ShapesSubset implements SelectionSource {
	/**
	 * Thrown by GroupIterator.remove when the current group cannot be replaced by one wrapping
	 * entity. It is also thrown after a sole open child has been hoisted.
	 */
	public static class LevelRemovalIsNotAllowed extends RuntimeException {};

	/**
	 * One level of the selection tree. childNodes are branches keyed by the group they descend
	 * into, and entities are items selected directly at this level. A node with children but no
	 * entities only routes to deeper selections.
	 */
	protected static class Node {
		protected Node parent;
		protected TreeMap<Group2,Node> childNodes;
		protected NavigableSet<SketchItem> entities;
		/**
		 * Entities accepted by isEmptyContainer count in emptyGroupCount, other Group2 entities
		 * count in shapeCount, and anything else counts in neither.
		 */
		public int shapeCount, emptyGroupCount;

		public Node(Node parent) {
			this.parent = parent;
		}

		public Node getChild(Group2 key) {
			return childNodes != null ?
					childNodes.get(key) :
						null;
		}

		public void putChild(Group2 key, Node child) {
			if (childNodes == null)
				childNodes = new TreeMap<Group2,Node>
				(new VertexSet.VertexComparator());

			childNodes.put(key, child);
		}

		public boolean hasNoEntities() {
			return entities == null ||
					entities.isEmpty();
		}

		public boolean containsEntity(SketchItem entity) {
			return entities != null ?
					entities.contains(entity) :
						false;
		}

		public int getEntityCount() {
			return entities != null ?
					entities.size() :
						0;
		}

		public Node removeChild(Group2 key) {
			return childNodes.remove(key);
		}

		public boolean addEntity(SketchItem entity) {
			if (entities == null)
				entities = new VertexSet();

			if (entities.add(entity)) {
				if (isEmptyContainer(entity))
					++emptyGroupCount;
				else if (entity instanceof Group2)
					++shapeCount;

				return true;
			}
			else
				return false;
		}

		/**
		 * Moves one entity from emptyGroupCount to shapeCount, for when reindexing empties a
		 * GroupShape. Calling it with no empty group counted is an assertion failure.
		 */
		public void convertEmptyGroup() {
			if (emptyGroupCount <= 0)
				throw new AssertionError();
			--emptyGroupCount;
			++shapeCount;
		}

		public boolean removeEntity(SketchItem entity) {
			if (entities != null && entities.remove(entity)) {
				if (isEmptyContainer(entity))
					--emptyGroupCount;
				else if (entity instanceof Group2)
					--shapeCount;

				return true;
			}
			else
				return false;
		}

		public boolean hasNoChildren() {
			return childNodes == null ||
					childNodes.isEmpty();
		}

		public boolean isEmptyNode() {
			return hasNoChildren() && hasNoEntities();
		}
	};

	/**
	 * The root always has a childNodes map, so the iterators read root.childNodes without a null
	 * check.
	 */
	private static class RootNode extends Node {
		public RootNode() {
			super(null);

			this.childNodes = new TreeMap<Group2,Node>
			(new VertexSet.VertexComparator());
		}
	};

	/**
	 * Returns the node for entity's owner and creates missing nodes on the way. Example: an item
	 * in g1, in g0, in layer L gives the route L, g0, g1 from the root down. With
	 * insertEmptyNodes, null is returned when a group on the route is already selected as an
	 * entity. Without it, an empty node is made under that group, and detachFromNode reads that as
	 * "owner selected whole".
	 */
	private Node traceNode(SketchItem entity, boolean insertEmptyNodes) {
		Group2 parent = entity.getOwner();
		if (parent == null)
			throw new IllegalStateException
			("Sketch entity parent is null, cannot trace");

		ArrayDeque<Group2> route = new ArrayDeque<Group2>();
		route.push(parent);
		// ArrayDeque rejects null, so an owner chain that ends before reaching a Layer fails here.
		while (! (parent instanceof Layer))
			route.push(parent = parent.getOwner());

		Node node = this.root;
		Node child;
		while (node != null && ! route.isEmpty()) {
			Group2 key = route.pop();

			if ((child = node.getChild(key)) == null) {
				if (insertEmptyNodes && node.containsEntity(key))
					node = null; // The whole group is already selected here.
				else
					node.putChild(key, node = new Node(node));
			}
			else
				node = child;
		}

		return node;
	}

	/**
	 * Climbs from candidate while each owner would become fully selected on the node above. It
	 * returns the highest group that can stand for the selection. root is the node holding
	 * candidate's siblings.
	 */
	private Group2 findCollapseTarget(Node root, Group2 candidate) {
		Group2 owner = candidate.getOwner();

		if (candidate instanceof Layer)
			throw new AssertionError(); // Layers are never collapse targets.

		// If the owner is a Layer, then we can't collapse upwards, so
		//  accept candidate...

		if (owner instanceof Layer)
			return candidate;

		// Collapsing is allowed if every other entity in owner is selected
		//  on this node...
		if (root.getEntityCount() == owner.getChildren().size() - 1
				// ...and no empty groups are selected on this node...
				&& root.emptyGroupCount == 0
				// ...AND ... the candidate itself is not selected here.
				&& ! root.containsEntity(candidate))
			return findCollapseTarget(root.parent, owner);

		else // collapsing is disallowed, so just accept candidate.
			return candidate;
	}

	/**
	 * Removes the branch for group from the node's parent, and keeps pruning
	 *  upwards while the parent is left empty.
	 */
	private void pruneEmptyBranch(Node node, Group2 group) {
		Node parent = node.parent;
		if (parent != null) {
			parent.removeChild(group);
			// group.getOwner() is the key of parent in its own parent, because nodes are keyed by
			// the groups on the route.
			if (parent.isEmptyNode())
				pruneEmptyBranch(parent, group.getOwner());
		}
	}

	private Node root;
	private int soleChildCount
	,shapeCount
	,entityCount;

	public ShapesSubset() {
		this.root = new RootNode();
		this.soleChildCount = 0;
		this.entityCount = 0;
		this.shapeCount = 0;
	}

	/**
	 * True for pickable entities, except a GroupShape with no children. This decides
	 * emptyGroupCount versus shapeCount and blocks collapsing.
	 */
	private static boolean isEmptyContainer(SketchItem entity) {
		return entity.isPickable()
				&& ! (entity instanceof GroupShape
						&& ((GroupShape)entity).hasNoChildren());
	}

	/**
	 * Deselects entity at root. ignoreRelatives is set when entity's owner, or a group above it,
	 * is selected whole: an entityless root then stands for that owner. That owner is removed one
	 * level up, recursively if that level is entityless too, and replaced by its other children.
	 * ignoreRelatives also skips pruning because root is about to receive those siblings.
	 */
	protected void detachFromNode(Node root, SketchItem entity, boolean ignoreRelatives) {
		if (root != null) {
			Group2 parent = entity.getOwner();
			if (ignoreRelatives && root.hasNoEntities()) {
				// The owner was selected as a whole: deselect it and select
				//  its other children instead.
				detachFromNode(root.parent, parent, true);

				for (SketchItem sibling : parent.getChildren())
					if (sibling != entity)
						insertIntoNode(root, sibling);
			}
			else {
				removeFromNode(root, entity);
				if (! ignoreRelatives
						&& root.isEmptyNode()) // Remove the owner's branch as well.
					pruneEmptyBranch(root, entity.getOwner());
			}
		}
	}

	public void addEntity(SketchItem entity) {
		// traceNode returns null when an ancestor is already selected, and insertAndCollapse then
		// does nothing.
		insertAndCollapse(traceNode(entity, true), entity);
	}

	/**
	 * Returns soleChildCount, the number of nodes that hold selected
	 *  entities.
	 */
	@Override
	public int count() {
		// Counts nodes with at least one selected entity, not entities. A group collapsed into a
		// single entity counts once.
		return soleChildCount;
	}

	/**
	 * Only a successful removal changes the counters. shapeCount here counts every Group2, unlike
	 * Node.shapeCount.
	 */
	protected void removeFromNode(Node node, SketchItem entity) {
		if (node.removeEntity(entity)) {
			--entityCount;

			if (entity instanceof Group2)
				--shapeCount;

			if (node.hasNoEntities())
				--soleChildCount;
		}
	}

	public void removeEntity(SketchItem entity
			// Trace the tree path for entity's parent.
			) {
		// With insertEmptyNodes, traceNode returns null only when a group above entity is selected
		// whole. Without it, traceNode never returns null, and such an entity lands on a fresh
		// empty node. The nodes made for an entity that is not selected are pruned again.
		Node node = traceNode(entity, true);
		detachFromNode(node != null ? node : traceNode(entity, false), entity, node == null);
	}

	public void clear() {
		root = new RootNode();
		soleChildCount =
				shapeCount =
				entityCount = 0;
	}

	/**
	 * Inserts child and collapses branches according to how it connects to
	 *  this branch: if the entity completes the selection of its owner, the
	 *  owner is inserted into the parent branch instead.
	 */
	protected void insertAndCollapse(Node root, SketchItem entity) {
		if (root != null) {
			Group2 owner = entity.getOwner();
			int selectedCount = root.getEntityCount();
			if (
					! (owner instanceof Layer)

					// Collapsing is allowed if every other entity in owner
					//  is selected on *this* branch...
					&& ! isEmptyContainer(entity)
					&& selectedCount == owner.getChildren().size() - 1
					// ...and no empty groups are selected on this branch,
					//  ...AND ... the entity itself is not selected here.
					&& root.emptyGroupCount == 0
					&& ! root.containsEntity(entity) ) {
				// Siblings are removed first, so this node leaves soleChildCount before the owner
				// goes up. Pruning comes last because the parent's insertAndCollapse may already
				// drop this branch through clearSubtree.
				for (SketchItem sibling : owner.getChildren())
					if (sibling != entity)
						removeFromNode(root, sibling);

				// Your parent is now my parent...
				insertAndCollapse(root.parent, owner);

				// ...and this branch is no longer needed.
				pruneEmptyBranch(root, owner);
			}
			else {
				// A group selected whole makes its branch redundant. clearSubtree empties that
				// branch's sets through removeFromNode, so the subset's counters follow.
				if (	// When entity is a container type,
						entity instanceof Group2
						// And the root branch has child branches,
						&& ! root.hasNoChildren()
						// And one of them belongs to entity:
						&& root.childNodes.containsKey(entity))
					// the whole group is selected now, drop its branch.
					clearSubtree(root.removeChild((Group2)entity));

				insertIntoNode(root, entity);
			}
		}
	}

	protected void insertIntoNode(Node root, SketchItem entity) {
		if (root.addEntity(entity)) {
			++entityCount;

			if (entity instanceof Group2)
				++shapeCount;

			// A node's first entity makes it count in soleChildCount, and removeFromNode undoes
			// this when the last one goes.
			if (root.getEntityCount() == 1)
				++soleChildCount;
		}
	}

	/**
	 * Empties entity sets and child maps bottom-up, deselecting each entity. The caller detaches
	 * the top node.
	 */
	protected void clearSubtree(Node root) {
		if (! root.hasNoEntities()) {
			Iterator<SketchItem> ei = new java.util.ArrayList<SketchItem>(root.entities).iterator();
			while (ei.hasNext()) {
				removeFromNode(root, ei.next());
			}
		}

		if (! root.hasNoChildren()) {
			Iterator<java.util.Map.Entry<Group2, Node>>
			ci = root.childNodes.entrySet().iterator();

			while (ci.hasNext()) {
				clearSubtree(ci.next().getValue());
				ci.remove();
			}
		}
	}

	public Iterator<Group2> shapeIterator() {
		return new SelectedShapeIterator();
	}

	public Iterator<SketchItem> entityIterator() {
		return new EntityIterator();
	}

	/**
	 * Emits SketchItem entities depth-first, according to increasing
	 *  ordering.
	 */
	public class EntityIterator implements Iterator {

		private ArrayDeque<Object> stack;

		private EntityIterator() {
			// Traverse in decreasing order...
			TreeMap<Group2, Node> children = root.childNodes;

			// ...and push in the same order so as the first element
			//  within children ends up on top of the stack.  next() will
			//  pop elements from the top, resulting in increasing order.

			this.stack = new ArrayDeque<Object>();
			for (Node node : children.descendingMap().values())
				stack.push(node);
		}

		public SketchItem nextEntity() {

			while (! this.stack.isEmpty()) {
				Object next = this.stack.pop();
				if (next instanceof SketchItem)
					return (SketchItem)next;
				else {
					Node node = (Node)next;
					Iterator<java.util.Map.Entry<Group2, Node>> cit = null;
					Iterator<SketchItem> eit = null;
					java.util.Map.Entry<Group2, Node> cnext = null;
					SketchItem enext = null;

					// For each node, merge child nodes and entities,
					//  both walked in decreasing order.

					if (! node.hasNoChildren()) {
						cit = node.childNodes.descendingMap().entrySet().iterator();
						cnext = cit.next();
					}
					if (! node.hasNoEntities()) {
						eit = node.entities.descendingIterator();
						enext = eit.next();
					}

					// Each node's items are pushed largest order first, so the smallest ends on
					// top. Example: a child node keyed order 2 and entities 1 and 3 push 3, node,
					// 1, and pop as 1, then the node's contents, then 3. On equal order the entity
					// is pushed first, so the node's contents come out before it.
					while (cnext != null && enext != null) {
						if (cnext.getKey().getOrder() > enext.getOrder()) {
							// Element is a node.
							this.stack.push(cnext.getValue());
							cnext = cit.hasNext()
									? cit.next()
											: null;
						}
						else { // Element is a SketchEntity
							this.stack.push(enext);
							enext = eit.hasNext()
									? eit.next()
											: null;
						}
					}

					if (cnext != null) {
						// Push the remaining child nodes.
						this.stack.push(cnext.getValue());

						while (cit.hasNext())
							this.stack.push(cit.next().getValue());
					}
					else if (enext != null) {
						this.stack.push(enext);
						while (eit.hasNext())
							this.stack.push(eit.next());
					}
					// otherwise container is empty
				}
			}

			throw new NoSuchElementException();
		}

		@Override public boolean hasNext() {
			return ! this.stack.isEmpty();
		}

		@Override public Object next() {
			return this.nextEntity();
		}

		@Override public void remove() {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Stack frame for EntryWalker. visited marks a node whose children are already pushed, so the
	 * next time it is on top it is emitted.
	 */
	private static class EntryCursor {
		public java.util.Map.Entry<Group2,Node> entry;
		public boolean visited;

		public EntryCursor(java.util.Map.Entry<Group2,Node> e) {
			this.entry = e;
			this.visited = false;
		}
	};

	/**
	 * Walks all node entries depth-first, emitting child entries before
	 *  their parent.
	 */
	private class EntryWalker implements Iterator {
		private ArrayDeque<EntryCursor> stack;

		public EntryWalker() {
			this.stack = new ArrayDeque<EntryCursor>();

			// Traverse in decreasing order...
			TreeMap<Group2, Node> children = root.childNodes;

			// ...and push in the same order so as the first element
			//  within children ends up on top of the stack.

			for (Map.Entry<Group2, Node> entry : children.descendingMap().entrySet())
				stack.push(new EntryCursor(entry));
		}

		public java.util.Map.Entry<Group2,Node> nextEntry() {
			do {
				if (stack.isEmpty())
					throw new NoSuchElementException();
				else {
					EntryCursor e = stack.peek();
					Node node = e.entry.getValue();

					// Example: root branches A (holding B) and C are emitted as B, A, C.
					if (e.visited || node.hasNoChildren())
						return stack.pop().entry;
					else {
						Iterator<java.util.Map.Entry<Group2, Node>> it = node.childNodes.descendingMap().entrySet().iterator();
						while (it.hasNext())
							stack.push(new EntryCursor(it.next()));

						e.visited = true;
						// Iteration continues at the top of the stack,
						//  which holds this node's first child.
					}
				}
			}
			while (true);

		}

		@Override
		public boolean hasNext() {
			return ! stack.isEmpty();
		}

		@Override public Object next() {
			return nextEntry();
		}

		@Override public void remove() {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Yields the Group2 entities that Node.shapeCount counts, of each node with Node.shapeCount
	 * above zero, in EntryWalker order. shapesLeft is how many of the current node's shapes remain,
	 * and remaining starts from the sum of the nodes' shapeCount and drives hasNext.
	 */
	private class SelectedShapeIterator implements Iterator {
		private EntryWalker walker;
		private int remaining;
		private Iterator<SketchItem> shapes;
		private int shapesLeft;

		public SelectedShapeIterator() {
			this.shapesLeft = 0;
			this.walker = new EntryWalker();
			this.remaining = 0;
			for (EntryWalker w = new EntryWalker(); w.hasNext(); )
				this.remaining += w.nextEntry().getValue().shapeCount;
			this.shapes = null;
		}

		public Group2 nextShape() {
			do {
				if (shapes != null) {
					while (shapes.hasNext()) {
						SketchItem entity = shapes.next();

						if (entity instanceof Group2 && ! isEmptyContainer(entity)) {
							--this.remaining;

							// Once shapesLeft reaches zero, the node's other entities are skipped and
							// the walker resumes.
							if (--this.shapesLeft == 0)
								shapes = null;

							return (Group2)entity;
						}
					}

					// Iteration complete. No more shapes at this level!
				}

				while (this.walker.hasNext()) {
					java.util.Map.Entry<Group2, Node> e = walker.nextEntry();
					Node node = e.getValue();

					if (node.shapeCount > 0) {
						this.shapes = node.entities.iterator();
						this.shapesLeft = node.shapeCount;
						break;
					}
				}
			}
			while (this.shapes != null);

			throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() {
			return this.remaining > 0;
		}

		@Override
		public Object next() {
			return this.nextShape();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	};

	private static class GroupNodeEntry extends SelectionEntry {
		Node node;

		public GroupNodeEntry(Group2 group, Node node) {
			super(group, node.entities);
			this.node = node;
		}
	};

	/**
	 * Iterates the nodes that hold selected entities, as group entries.
	 *  Removing an entry replaces the group's selection by a single wrapping
	 *  entity; LevelRemovalIsNotAllowed is thrown where that is not possible.
	 */
	@Override public Iterator<SelectionEntry> entryIterator() {
		return new GroupIterator();
	}

	/**
	 * Returns the one child of an open group that entry does not select, provided every other
	 * child is selected and none is an empty container; otherwise null. Children and items are
	 * walked side by side. Example: children 0,1,2,3 with items 0,1,3 give child 2, and items
	 * 0,1,2 give child 3 through the trailing check.
	 */
	private static SketchItem findLoneRemaining(SelectionEntry entry) {
		Group2 group = entry.group;

		if (! group.isClosed()) {
			java.util.NavigableSet<SketchItem> children = group.getChildren();
			if (children.size() == entry.items.size() + 1) {
				Iterator<SketchItem>
				cit = children.iterator();

				SketchItem lone = null;

				for (SketchItem item : entry.items) {
					if (isEmptyContainer(item))
						return null;
					else if (lone == null) {
						SketchItem child = cit.next();
						if (child.getOrder() != item.getOrder())
							lone = child;
					}
				}

				lone = lone == null
						&& cit.hasNext()
						? cit.next() // we haven't found where it didn't match.
								: lone;

				if (lone == null)
					throw new AssertionError();

				return lone;
			}
		}

		return null;
	}

	/**
	 * Needs every child of the group selected at this node and all of them Group2. Returns the
	 * single child of the only non-empty GroupShape, and only if that GroupShape has exactly one
	 * child; otherwise null.
	 */
	private static SketchItem findSoleOpenChild(GroupNodeEntry entry) {
		if (entry.group.getChildren().size() != entry.node.entities.size())
			return null;

		SketchItem open = null;
		for (SketchItem item : entry.node.entities)
			if (item instanceof GroupShape) {
				if (! ((GroupShape)item).hasNoChildren()) {
					if (open == null
							&& ((GroupShape)item).getChildren().size() == 1)
						open = ((GroupShape)item).getChildren().first();
					else
						return null;
				}
			}
			else if (! (item instanceof Group2)) // Non-group SketchItem
				return null;

		return open;
	}

	/**
	 * True when every child of the group is selected here and each is a Group2 that is not a
	 * non-empty GroupShape.
	 */
	private static boolean allChildrenRemovable(GroupNodeEntry entry) {
		if (entry.group.getChildren().size() != entry.node.entities.size())
			return false;

		for (SketchItem item : entry.node.entities)
			if (item instanceof GroupShape) {
				if (! ((GroupShape)item).hasNoChildren())
					return false;
			}
			else if (! (item instanceof Group2)) // Non-group SketchItem
				return false;

		return true;
	}

	/**
	 * hasNext calls advance unless an entry is stored already. advance moves the walker and stores
	 * the found entry in next for nextGroup.
	 */
	private class GroupIterator implements Iterator {
		private EntryWalker walker;
		private GroupNodeEntry next;
		private GroupNodeEntry current;

		public GroupIterator() {
			this.walker = new EntryWalker();
			this.current =
					this.next = null;
		}

		private boolean advance() {
			while (this.walker.hasNext()) {
				java.util.Map.Entry<Group2, Node> e = walker.nextEntry();
				Node node = e.getValue();

				if (! node.hasNoEntities()) {
					this.next = new GroupNodeEntry(e.getKey(), node);

					return true;
				}
			}

			this.next = null;
			return false;
		}

		/**
		 * Returns the next node holding selected entities as a
		 *  SelectionEntry.
		 */
		public SelectionEntry nextGroup() {
			// Note that next may be set from hasNext.
			if (this.next == null && ! this.advance()) {
				current = null;
				throw new NoSuchElementException();
			}
			else {
				current = this.next;
				this.next = null;
			}

			return this.current;
		}

		/**
		 * Reindexes the selected GroupShape's of the current group, and
		 *  collapses the group into its parent once it is fully selected.
		 */
		protected void finishGroup() {
			if (this.current == null)
				throw new IllegalStateException();
			else {
				Node node = this.current.node;

				// Reindexing may leave a GroupShape childless. It then moves from emptyGroupCount
				// to shapeCount, which can allow the collapse below.
				for (SketchItem item : node.entities) {
					if (item instanceof GroupShape) {
						GroupShape gs = (GroupShape)item;

						if (! gs.hasNoChildren()) {
							gs.reindex();

							if (gs.hasNoChildren())
								node.convertEmptyGroup();
						}
					}
				}

				// A Layer is never collapsed. Any other group with all children selected here and
				// none counted as empty is inserted one level up.
				if (! (this.current.group instanceof Layer)
						&& node.emptyGroupCount == 0
						&& node.entities.size()
						== this.current.group.getChildren().size()) {
					ShapesSubset.this.insertAndCollapse
					(node.parent, this.current.group);
				}
			}
		}

		@Override public boolean hasNext() {
			return this.next != null || this.advance();
		}

		@Override public Object next() {
			return this.nextGroup();
		}

		@Override public void remove() {
			if (this.current == null)
				throw new IllegalStateException();
			else {
				// GroupShape.isClosed always returns true, so a level made by wrapping cannot be
				// removed again.
				if (this.current.group.isClosed()) {
					// Nothing can be removed.
					throw new LevelRemovalIsNotAllowed();
				}

				// If all children are removable, the collapse target is wrapped in a new
				// GroupShape. A sole open child, or else the one unselected child, is wrapped in a
				// ShapeProxy. Failing all three, removal is refused.
				boolean hoist = allChildrenRemovable(this.current);
				SketchItem hoisted, intersected;

				if (! hoist) {
					hoisted = findSoleOpenChild(this.current);
					if (hoisted == null)
						intersected = findLoneRemaining(this.current);
					else
						intersected = null;
				}
				else {
					intersected = null;
					hoisted = null;
				}

				if (! hoist && hoisted == null && intersected == null)
					throw new LevelRemovalIsNotAllowed();

				// Starts from the node above this one, which holds the group's siblings.
				Group2 selected = ShapesSubset.this.findCollapseTarget
						(current.node.parent, current.group);

				SketchItem wrap = intersected != null
						? new ShapeProxy(selected, intersected)
								: hoisted != null
								? new ShapeProxy(selected, hoisted)
										: new GroupShape(selected);

				// addEntity goes through traceNode and insertAndCollapse, so wrap may merge with
				// the selections around it.
				ShapesSubset.this.addEntity(wrap);

				// The proxy is added before throwing, so the selection has already changed when
				// the caller sees LevelRemovalIsNotAllowed.
				if (hoisted != null)
					throw new LevelRemovalIsNotAllowed();
			}
		}
	};

	/**
	 * Finishes every node holding entities in EntryWalker order, children before parents.
	 */
	public void applyPending() {
		GroupIterator it = this.new GroupIterator();
		while (it.hasNext()) {
			it.nextGroup();
			it.finishGroup();
		}
	}

	/**
	 * True when all selected entities sit in one node and there are at least two of them.
	 */
	public boolean isSingleBranch() {
		return soleChildCount == 1
			&& entityCount > 1;
	}

	public boolean hasShapes() {
		return shapeCount > 0;
	}

	public boolean hasMultiple() {
		return soleChildCount > 1
				|| entityCount > 1;
	}

	public boolean hasMultipleSoleChildren() {
		return soleChildCount > 1;
	}

	public int getEntityCount() {
		return entityCount;
	}
};
