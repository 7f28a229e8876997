/*
 * Writes sketch content as SVG markup to a PrintWriter. Lines get the fixed offset added here,
 * while shapes receive it and build their own path strings. Groups and layers become nested g
 * elements; depth counts the open ones, sets the tab indentation, and goes back down in each close
 * call. Lines use two CSS classes whose stroke colors are read when writeStyle runs, so setColors
 * must come first or both colors print as #000000.
 */
package com.evritia.schedios;

import com.evritia.skedio.sketch.Group2;
import com.evritia.skedio.sketch.Layer;
import com.evritia.skedio.sketch.Shape;

import java.io.PrintWriter;
import java.util.Locale;

/**
 * Renders the objects into SVG file.
 *
 *
 */
public class SvgWriter implements SvgVisitor {
    private PrintWriter writer;
    private int depth;
    private float offsetX;
    private float offsetY;
    private int majorColor;
    private int minorColor;

    public SvgWriter(PrintWriter writer, float offsetX, float offsetY) {
        this.writer = writer;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private void indent() {
        for (int i = 0; i < depth; i++) {
            writer.print('\t');
        }
    }

    public void writeStyle() {
        writer.println("<style type=\"text/css\" ><![CDATA[");

        writer.print("\t");
        writer.print(".gmj {");
        writer.print("fill:none;");
        // Masking drops the alpha byte of the ARGB color, so 0xFF336699 prints as #336699.
        writer.printf(Locale.US, "stroke:#%06X;", majorColor & 0xffffff);
        writer.print("stroke-width:0.5px;");
        // This keeps the 0.5px width fixed on screen under any transform applied to enclosing
        // groups.
        writer.print("vector-effect:non-scaling-stroke;");
        writer.println("}");

        writer.print("\t");
        writer.print(".gmn {");
        writer.print("fill:none;");
        // The gmn class takes the minor color passed to setColors.
        writer.printf(Locale.US, "stroke:#%06X;", minorColor & 0xffffff);
        writer.print("stroke-width:0.5px;");
        writer.print("vector-effect:non-scaling-stroke;");
        writer.println("}");

        writer.println("]]></style>");
    }

    @Override
    public void drawLine(float sx, float sy, float ex, float ey, boolean major) {
        writer.printf(Locale.US, "<path ");
        writer.printf(Locale.US, "class=\"%s\" ", major? "gmj" : "gmn");
        // With offset (10,0), a line from (1,2) to (3,4) gives d="M11.000,2.000L13.000,4.000".
        writer.printf(Locale.US, "d=\"M%.3f,%.3fL%.3f,%.3f\" ", offsetX + sx, offsetY + sy, offsetX + ex, offsetY + ey);
        writer.printf(Locale.US, "/>\n");
    }

    public void setColors(int major, int minor) {
        this.majorColor = major;
        this.minorColor = minor;
    }

    @Override
    public void draw(Shape shape) {
        indent();
        String svgPath = shape.toSvgPath(offsetX, offsetY);
        if (svgPath != null) {
            writer.println(svgPath);
        }
    }

    @Override
    public void openGroup(Group2 group) {
        indent();
        writer.println("<g>");
        depth++;
    }

    @Override
    public void openLayer(Layer layer) {
        indent();
        writer.print("<g");
        writer.printf(Locale.US, " id=\"layer");
        // A layer index of 3, for example, gives id="layer3".
        writer.print(layer.getIndex());
        writer.print('\"');
        // Hidden layers are written hidden.
        if (layer.isHidden()) {
            writer.print(" style=\"display:none\"");
        }
        writer.println(">");
        depth++;
    }

    @Override
    public void closeGroup(Group2 group) {
        // Decrementing before indenting lines the closing tag up with its opening tag; a close
        // with nothing open drives depth below zero and throws.
        depth--;
        if (depth < 0) {
            throw new IllegalStateException("Group is closed without being open");
        }
        indent();
        writer.println("</g>");
    }

    @Override
    public void closeLayer(Layer layer) {
        // Layers open as g elements too, so they close through the same path.
        closeGroup(layer);
    }
}
