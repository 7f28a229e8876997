/*
 * Draws a string with the inherited paint as a transformable sketch item. Style changes and text
 * edits update the paint, then remeasure local bounds from the font metrics and refresh the
 * vertices and path. Bold and italic are mapped onto the best face the font family offers, with
 * synthetic slant or emboldening where a face is absent. SVG export writes a text element whose
 * style attribute mirrors the paint.
 */
package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.evritia.skedio.symbols.FontFamily;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.SvgUtil;
import com.evritia.skedio.util.Vertex;

import java.util.Formatter;
import java.util.Locale;

/**
 * Represents a single block of text in the Sketch.
 */
public class TextElement extends Slab {
    private String text;
    /**
     * Null until applyStyle supplies a font; toSvgPath requires it to be set.
     */
    private FontFamily typeface;
    private boolean bold;
    private boolean italic;

    public TextElement(int id, String theText) {
        super(id);
        text = theText;
        // Text is filled rather than stroked; linear text lays out glyphs without hinting so they
        // scale smoothly.
        paint.setStyle(Paint.Style.FILL);
        paint.setLinearText(true);
    }

    public TextElement(TextElement original) {
        super(original);
        text = original.text;
        typeface = original.typeface;
        bold = original.bold;
        italic = original.italic;
    }

    /**
     * Picks the closest real face and synthesises the rest: a skew of -0.25 fakes italic and fake
     * bold fakes weight. Example: bold plus italic on a family with only a bold face uses that
     * face plus skew. Each branch sets both skew and fake bold, so no earlier synthetic effect
     * remains.
     */
    private void applyTypeface() {

        // Without a family nothing changes, so the bold and italic flags have no visible effect
        // until a font is set.
        if ( typeface != null ) {
            if ( bold && italic ) {
                if ( typeface.getBoldItalic() != null ) {
                    paint.setTypeface(typeface.getBoldItalic());
                    paint.setTextSkewX(0);
                    paint.setFakeBoldText(false);
                } else if ( typeface.getBold() != null ) {
                    paint.setTypeface(typeface.getBold());
                    paint.setTextSkewX(-0.25f);
                    paint.setFakeBoldText(false);
                } else if (typeface.getItalic() != null) {
                    paint.setTypeface(typeface.getItalic());
                    paint.setTextSkewX(0);
                    paint.setFakeBoldText(true);
                } else {
                    paint.setTypeface(typeface.getRegular());
                    paint.setTextSkewX(-0.25f);
                    paint.setFakeBoldText(true);
                }
            } else if ( bold ) {
                paint.setTextSkewX(0);
                if (typeface.getBold() != null) {
                    paint.setTypeface(typeface.getBold());
                    paint.setFakeBoldText(false);
                } else {
                    paint.setTypeface(typeface.getRegular());
                    paint.setFakeBoldText(true);
                }
            } else if ( italic ) {
                paint.setFakeBoldText(false);
                if (typeface.getItalic() != null) {
                    paint.setTypeface(typeface.getItalic());
                    paint.setTextSkewX(0);
                } else {
                    paint.setTypeface(typeface.getRegular());
                    paint.setTextSkewX(-0.25f);
                }
            } else {
                paint.setTypeface(typeface.getRegular());
                paint.setTextSkewX(0);
                paint.setFakeBoldText(false);
            }
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public SketchItem copy() {
        return cloneText();
    }

    /**
     * A null field in style leaves that property unchanged, so a partial style overrides only what
     * it sets.
     */
    public void applyStyle(TextStyle style) {

        FontFamily aTypeface = style.getFont();
        if ( aTypeface != null ) {
            typeface = aTypeface;
        }
        Boolean aBold = style.isBold();
        if ( aBold != null ) {
            bold = aBold;
        }
        Boolean aItalic = style.isItalic();
        if ( aItalic != null ) {
            italic = aItalic;
        }
        // Faces are resolved again only when font, bold or italic was given, because applyTypeface
        // reads all three together.
        if ( aTypeface != null || aBold != null || aItalic != null ) {
            applyTypeface();
        }
        Float aSize = style.getSize();
        if ( aSize != null ) {
            paint.setTextSize(aSize);
        }
        Boolean aUnder = style.isUnderline();
        if ( aUnder != null ) {
            paint.setUnderlineText(aUnder);
        }
        Boolean aStrike = style.isStrikethrough();
        if ( aStrike != null ) {
            paint.setStrikeThruText(aStrike);
        }
        Paint.Align alignment = style.getAlign();
        if ( alignment != null ) {
            paint.setTextAlign(alignment);
        }
        // Remeasures after all paint changes so the bounds match the new size and face; this is
        // skipped while text is null.
        if ( text != null ) {
            measureBounds();
            updateVertices();
            rebuildPath();
        }
    }

    public void setText(String theText) {
        text = theText;
        measureBounds();
        updateVertices();
        rebuildPath();
    }

    public TextElement cloneText() {
        return new TextElement(this);
    }


    @Override
    public String toSvgPath(float dx, float dy) {
        StringBuilder sb = new StringBuilder(1024);
        Formatter formatter = new Formatter(sb, Locale.US);

        Point2D position = vertices.get(0).getPosition();
        Matrix transformed = new Matrix(transform);
        transformed.preTranslate(-(dx+position.x), -(dy+position.y));
        transformed.postTranslate(dx, dy);
        // & is escaped first so the ampersands of the later entities are not escaped again.
        String escaped = text.replace("&", "&amp;");
        escaped = escaped.replace("<", "&lt;");
        escaped = escaped.replace(">", "&gt;");
        escaped = escaped.replace("\"", "&quot;");
        escaped = escaped.replace("'", "&apos;");
        formatter.format("<text x=\"%.3f\" y=\"%.3f\" transform=\"%s\" ",
                position.x +dx, position.y + dy, SvgUtil.toMatrixString(transformed));
        writeOpacity(sb);
        sb.append("style=\"");
        // The family name goes into font-family as it stands.
        formatter.format("font-family:%s;", typeface.getName());
        formatter.format("font-size:%.2f;", paint.getTextSize());
        if ( italic ) {
            sb.append("font-style:italic;");
        }
        if ( bold ) {
            sb.append("font-weight:bold;");
        }
        // Underline and strike-through share one text-decoration property, separated by a space
        // when both are on.
        if (paint.isUnderlineText() || paint.isStrikeThruText()) {
            sb.append("text-decoration:");
            if (paint.isUnderlineText()) {
                sb.append("underline");
            }
            if (paint.isUnderlineText() && paint.isStrikeThruText()) {
                sb.append(' ');
            }
            if (paint.isStrikeThruText()) {
                sb.append("line-through");
            }
            sb.append(';');
        }
        // The mask drops the alpha byte and leaves six RGB hex digits; for example 0x80FF0000
        // becomes FF0000.
        formatter.format("fill:#%06X;stroke:none;", paint.getColor() & 0x00FFFFFF);
        sb.append("\"").append(">").append(escaped).append("</text>");
        formatter.close();
        return sb.toString();
    }

    /**
     * Snapshot of every property applyStyle accepts; bold, italic and the paint values are always
     * filled, so applying it back restores the same look.
     */
    public TextStyle getTextStyle() {

        TextStyle style = new TextStyle();
        style.setFont(typeface);
        style.setBold(bold);
        style.setItalic(italic);
        style.setSize(paint.getTextSize());
        style.setUnderline(paint.isUnderlineText());
        style.setStrikethrough(paint.isStrikeThruText());
        style.setAlign(paint.getTextAlign());

        return style;
    }

    @Override
    protected void measureBounds() {
        // Local bounds start at the baseline origin, and ascent is negative: ascent -12, descent 3
        // and width 40 give the box (0, -12, 40, 3).
        float width = paint.measureText(text);
        localBounds.set(0,paint.ascent(), width, paint.descent());
    }

    /**
     * Every vertex except the first is marked hidden.
     */
    @Override
    protected void initVertices() {
        boolean first = true;
        for (Vertex vertex: vertices) {
            if (first) {
                first = false;
                continue;
            }
            vertex.setHidden(true);
        }
    }

    @Override
    public String toString() {
        return describe("Text: " + text);
    }
}
