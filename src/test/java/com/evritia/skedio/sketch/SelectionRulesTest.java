/*
 * Robolectric tests that build style values, selection sets and item trees in memory and check how
 * they combine, with no sketch opened or saved. Each test takes the storage instance in setUp and
 * releases it in tearDown. The helpers text and fill make one value per selected item to merge,
 * and put links an item to its owner from both sides and places it last.
 */
package com.evritia.skedio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evritia.skedio.symbols.FontFamily;
import com.evritia.skedio.util.Vertex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;

/**
 * How the property dialogs see a mixed selection: each shared value stays, each differing one is
 * cleared and stays cleared. How the selection tree holds shapes and groups, and the model rules
 * that copying and inserting rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    private SketchStorage storage;

    @Before
    public void setUp() {
        // Text elements load their fonts through the storage's context
        storage = SketchStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        storage.release();
    }

    /**
     * Builds the size and boldness through a throwaway element and returns the element's own
     * style, so merges start from what applyStyle left in the element.
     */
    private static TextStyle text(float size, boolean bold) {
        TextElement element = new TextElement(0, "a");
        TextStyle style = new TextStyle();
        style.setFont(FontFamily.roboto);
        style.setSize(size);
        style.setBold(bold);
        element.applyStyle(style);
        return element.getTextStyle();
    }

    private static IntPair fill(int color, int alpha) {
        IntPair pair = new IntPair();
        pair.setFirst(color);
        pair.setSecond(alpha);
        return pair;
    }

    @Test
    public void mixedSelectionsKeepOnlyTheValuesAllShare() {
        // Sizes run 12, 14, 12: the 14 clears size and the later 12 does not bring it back, while
        // bold, true in all three, survives. Underline is never set yet reads FALSE, so an unset
        // flag merges as a shared false, not as null.
        TextStyle merged = text(12, true);
        merged.mergeWith(text(14, true));
        merged.mergeWith(text(12, true));
        assertNull(merged.getSize());
        assertEquals(Boolean.TRUE, merged.isBold());
        assertSame(FontFamily.roboto, merged.getFont());
        assertEquals(Boolean.FALSE, merged.isUnderline());
        merged.mergeWith(text(12, false));
        assertNull(merged.isBold());

        // The first two colours differ, so first becomes null; all three alphas are 255, so second
        // stays.
        IntPair colors = fill(0xFF112233, 255);
        colors.intersectWith(fill(0xFF445566, 255));
        colors.intersectWith(fill(0xFF112233, 255));
        assertNull(colors.getFirst());
        assertEquals(Integer.valueOf(255), colors.getSecond());
    }

    /** Puts item last in owner, as the sketch holds it. */
    private static <T extends SketchItem> T put(Group2 owner, T item) {
        // The order is set to the current child count before adding, so items put one after
        // another into the same owner get 0, 1, 2 and so on.
        item.setOrder(owner.getChildren().size());
        item.attachTo(owner);
        owner.addChild(item);
        return item;
    }

    @Test
    public void theSelectionTreeKeepsItsCountsAndDeselectsOnlyWhatIsSelected() {
        // The tree below: a root Group holds the layer; the layer holds s and g; g holds a, b and
        // h; h holds x and y.
        Layer layer = put(new Group(), new Layer());
        Shape s = put(layer, new Ellipse(1));
        Group2 g = put(layer, new Group2(2));
        Shape a = put(g, new Ellipse(3)), b = put(g, new Ellipse(4));
        Group2 h = put(g, new Group2(5));
        Shape x = put(h, new Ellipse(6)), y = put(h, new Ellipse(7));

        // Removing what is not selected, beside a shape or a deeper selection, changes nothing
        SelectionSubset subset = new SelectionSubset();
        // Only s and x are ever added, so both counts read 2; x sits two levels down, inside h
        // inside g, and removing its unselected neighbour b touches neither it nor g.
        subset.addEntity(s);
        subset.removeEntity(a);
        subset.addEntity(x);
        subset.removeEntity(b);
        assertFalse(a.isSelected() || b.isSelected() || y.isSelected() || g.isSelected());
        assertEquals(2, subset.getEntityCount());
        assertEquals(2, subset.count());
        subset.removeEntity(x);
        subset.removeEntity(s);
        assertEquals(0, subset.count());

        // A group selected after one of its shapes is counted once
        subset.addEntity(a);
        subset.addEntity(g);
        assertEquals(1, subset.getEntityCount());
        assertEquals(1, subset.count());

        // Only plain groups are iterated as shapes, not a wrapper holding pieces
        ShapesSubset wrapped = new ShapesSubset();
        // s is swapped in the layer for a GroupShape built from s and a new ellipse, so the
        // wrapper stands where s stood.
        GroupShape pieces = new GroupShape(s, Arrays.asList(new Ellipse(8)));
        layer.replaceChild(s, pieces);
        wrapped.addEntity(pieces);
        wrapped.addEntity(g);
        ArrayList<Group2> shapes = new ArrayList<Group2>();
        for (Iterator<Group2> i = wrapped.shapeIterator(); i.hasNext(); )
            shapes.add(i.next());
        assertEquals(Arrays.asList(g), shapes);
    }

    @Test
    public void copiesKeepTheirKindDescendingRangesAndTheClosingSideWork() {
        Group root = new Group();
        Group inner = new Group();
        root.addChild(inner);
        SketchItem copy = root.copy();
        assertTrue(copy instanceof Group && ((Group) copy).isClosed());
        assertTrue(((Group) copy).getChildren().first() instanceof Group);

        // Four children with orders 0 to 3; up copies them in the set's ascending iteration order.
        Group2 group = new Group2(0);
        for (int i = 0; i < 4; i++) {
            Group2 child = new Group2(i + 1);
            child.setOrder(i);
            group.addChild(child);
        }
        List<SketchItem> up = new ArrayList<SketchItem>(group.getChildren());
        NavigableSet<SketchItem> down = group.getChildren().descendingSet();
        // In a descending view a range runs from the higher element to the lower, so subSet(up[3],
        // up[1]) with both ends included yields the children of order 3, 2 and 1, in that order.
        assertEquals(Arrays.asList(up.get(3), up.get(2), up.get(1)),
                new ArrayList<SketchItem>(down.subSet(up.get(3), true, up.get(1), true)));

        // Beside the left side, which closes the outline: its ends weigh 2 and 1
        Rectangle rect = new Rectangle(0);
        rect.setPosition(0, 0);
        rect.moveEnd(100, 50);
        List<Vertex> corners = rect.getVertices();
        corners.get(2).setWeight(3);
        corners.get(3).setWeight(2);
        Vertex handle = new Vertex();
        // The point (-1, 25) lies one unit left of the left edge, halfway down its height of 50;
        // index 4, one past the last corner, places the handle on the closing side. Corner 2's
        // weight of 3 would show if the side before it were chosen.
        assertEquals(4, rect.findInsertPosition(handle, -1, 25, 5));
        assertEquals(1.5f, handle.getWeight(), 0.001f);
    }
}
