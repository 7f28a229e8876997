package com.evritia.skedio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evritia.skedio.symbols.FontFamily;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * How the property dialogs see a mixed selection: each shared value stays, each differing one is
 * cleared and stays cleared. How the selection tree holds shapes and groups.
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

    private static TextStyle text(float size, boolean bold) {
        TextElement element = new TextElement(0, "a");
        TextStyle style = new TextStyle();
        style.setFont(FontFamily.roboto);
        style.setSize(size);
        style.setBold(bold);
        element.applyStyle(style);
        return element.opaqueColor();
    }

    private static IntPair fill(int color, int alpha) {
        IntPair pair = new IntPair();
        pair.setFirst(color);
        pair.setSecond(alpha);
        return pair;
    }

    @Test
    public void mixedSelectionsKeepOnlyTheValuesAllShare() {
        TextStyle merged = text(12, true);
        merged.mergeWith(text(14, true));
        merged.mergeWith(text(12, true));
        assertNull(merged.getSize());
        assertEquals(Boolean.TRUE, merged.isBold());
        assertSame(FontFamily.roboto, merged.getFont());
        assertEquals(Boolean.FALSE, merged.isUnderline());
        merged.mergeWith(text(12, false));
        assertNull(merged.isBold());

        IntPair colors = fill(0xFF112233, 255);
        colors.intersectWith(fill(0xFF445566, 255));
        colors.intersectWith(fill(0xFF112233, 255));
        assertNull(colors.getFirst());
        assertEquals(Integer.valueOf(255), colors.getSecond());
    }

    /** Puts item last in owner, as the sketch holds it. */
    private static <T extends SketchItem> T put(Group2 owner, T item) {
        item.setOrder(owner.getChildren().size());
        item.attachTo(owner);
        owner.addChild(item);
        return item;
    }

    @Test
    public void theSelectionTreeKeepsItsCountsAndDeselectsOnlyWhatIsSelected() {
        Layer layer = put(new Group(), new Layer());
        Shape s = put(layer, new Ellipse(1));
        Group2 g = put(layer, new Group2(2));
        Shape a = put(g, new Ellipse(3)), b = put(g, new Ellipse(4));
        Group2 h = put(g, new Group2(5));
        Shape x = put(h, new Ellipse(6)), y = put(h, new Ellipse(7));

        // Removing what is not selected, beside a shape or a deeper selection, changes nothing
        SelectionSubset subset = new SelectionSubset();
        subset.addEntity(s);
        subset.removeEntity(a);
        subset.addEntity(x);
        subset.removeEntity(b);
        assertFalse(a.isVisible() || b.isVisible() || y.isVisible() || g.isVisible());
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
        GroupShape pieces = new GroupShape(s, Arrays.asList(new Ellipse(8)));
        layer.replaceChild(s, pieces);
        wrapped.addEntity(pieces);
        wrapped.addEntity(g);
        ArrayList<Group2> shapes = new ArrayList<Group2>();
        for (Iterator<Group2> i = wrapped.shapeIterator(); i.hasNext(); )
            shapes.add(i.next());
        assertEquals(Arrays.asList(g), shapes);
    }
}
