/*
 * Moves each selected run of vertices to a new place in its group, and back again. The constructor
 * copies the selection into parallel lists of groups and vertex sets. apply() asks the subclass
 * for a pivot, takes the vertices out and lets SegmentBounds say where they go and how far the
 * rest of the group must shift. It then shifts that tail and re-adds the vertices with consecutive
 * orders, saving their old ones. revert() undoes the shift and restores the saved orders from the
 * per-group arrays that the last apply() filled.
 */
package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.SelectionSource;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.SketchItem;
import com.evritia.skedio.sketch.VertexSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NavigableSet;

public abstract class AbstractRelink extends Action {

	private ArrayList<Group2> groups;
	private ArrayList<NavigableSet<SketchItem>> vertexSets;
	
	/**
	 * Per group, the SegmentBounds firstIndex from the last apply(); revert() finds the shifted
	 * tail from it.
	 */
	private int[] firstIndices;

	// array of gaps for every affected set of vertices
	private int[] gaps;

	/**
	 * Per group, each vertex's order before apply(), stored by its position in the vertex set. The
	 * inner arrays are made on the first apply() and reused after that.
	 */
	private int[][] savedIndices;
	
	public AbstractRelink(SketchDocument s, SelectionSource vs) {
		super(s, false);
		int count = vs.count();
		Iterator<SelectionSource.SelectionEntry> es = vs.entryIterator();

		// groups and vertexSets are filled in step and are read by the same index.
		groups = new ArrayList<Group2>(count);
		vertexSets = new ArrayList<NavigableSet<SketchItem>>(count);

		while (es.hasNext()) {
			SelectionSource.SelectionEntry e = es.next();
			groups.add(e.group);
			vertexSets.add(new VertexSet(e.items));
		}

		firstIndices = new int[count];
		gaps = new int[count];
		savedIndices = new int[count][];
	}

	/**
	 * Called while the selected vertices are still children of the group. A null result is passed
	 * on to SegmentBounds as it is.
	 */
	protected abstract SketchItem pickPivot(NavigableSet<SketchItem> children,
			NavigableSet<SketchItem> vertices);

	protected abstract boolean placeAtStartWithoutPivot();

	@Override
	public void apply() {
		
		Iterator<NavigableSet<SketchItem>> vs = vertexSets.iterator();
		int i = 0;

		for (Group2 group : groups) {
			NavigableSet<SketchItem> vertices = vs.next();
			SketchItem pivot = pickPivot(group.getChildren(), vertices);
			
			for (SketchItem vertice : vertices) {
				group.removeChild(vertice);
			}
			
			SegmentBounds sb;
			sb = new SegmentBounds(group, pivot, vertices.size(), placeAtStartWithoutPivot());
			firstIndices[i] = sb.firstIndex;
			gaps[i] = sb.shift;

			if (sb.shift != 0) {
				sketch.moveItems(group, sb.tail, sb.shift);
			}

			if (savedIndices[i] == null) {
				savedIndices[i] = new int[vertices.size()];
			}
			
			int order = sb.start;
			int j = 0;
			for (SketchItem vertice : vertices) {
				savedIndices[i][j] = vertice.getOrder();
				vertice.setOrder(order);
				group.addChild(vertice);
				sketch.storeItem(vertice);
				++order;
				++j;
			}
			++i;
		}
	}

	@Override
	public void revert() {
		
		Iterator<NavigableSet<SketchItem>> vs = vertexSets.iterator();
		int index = 0;

		for (Group2 group : groups) {
			NavigableSet<SketchItem> vertices = vs.next();
			for (SketchItem v : vertices) {
				group.removeChild(v);
			}

			int shift = -gaps[index];
			// The tail was moved by gap, so it now starts at firstIndex + gap. For example,
			// firstIndex 5 and gap 3 give point 8, and every child from order 8 moves down by 3.
			int point = firstIndices[index] - shift;

			if (shift != 0) {
				IndexKey key = new IndexKey();
				key.setOrder(point);
				NavigableSet<SketchItem> tail = group
						.getChildren().tailSet(key, true);
				sketch.moveItems(group, tail, shift);
			}

			int i = 0;
			for (SketchItem v : vertices) {
				v.setOrder(savedIndices[index][i]);
				group.addChild(v);
				sketch.storeItem(v);
				i++;
			}
			++index;
		}
	}

}
