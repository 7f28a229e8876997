package com.evritia.skedio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evritia.skedio.symbols.FontFamily;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the property dialogs see a mixed selection: each shared value stays, each differing one is
 * cleared and stays cleared.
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
}
