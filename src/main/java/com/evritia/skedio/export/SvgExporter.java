/*
 * Writes a sketch as an SVG 1.1 file sized to the padded document bounds. An optional paper
 * rectangle and grid group come first. Then the layers reach the SvgWriter through a SketchWalker,
 * and the writer shifts every coordinate so the frame's top-left corner is the origin.
 */
package com.evritia.skedio.export;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evritia.schedios.SvgWriter;
import com.evritia.schedios.grid.GridLines;
import com.evritia.schedios.grid.SketchWalker;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.symbols.SketchStyle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

public class SvgExporter extends BaseExporter {
  private final int padding = 25;
  private Context context;

  public SvgExporter(Context context) {
    this.context = context;
  }

  @Override
  public boolean export(File file, SketchDocument sketch) throws FileNotFoundException {
    PrintWriter writer = new PrintWriter(file);

    RectF bounds = new RectF();
    sketch.computeBounds(bounds, sketch.getRoot());
    // Pads by 25 units, rounds outward to whole units and copies the rounded frame back, so the
    // grid covers exactly the declared size.
    bounds.inset(-padding, -padding);
    Rect frame = new Rect();
    bounds.roundOut(frame);
    bounds.set(frame);

    writer.println("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>");
    writer.println(
        "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
    writer.println("<!-- Created with Skedio (http://drawing-app.example/) -->");

    writer.print(
        "<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
    // Locale.US keeps the numbers in ASCII digits whatever the device locale.
    writer.printf(Locale.US, "width=\"%dpt\" height=\"%dpt\" viewBox=\"0 0 %d %d\">\n",
        frame.width(), frame.height(), frame.width(), frame.height());

    SketchStyle style = sketch.getStyle();
    if (background) {
      int bg = style.getPaperColor();

      // Masking drops alpha, leaving six hex digits; for example, 0xFFF0E0D0 becomes #F0E0D0.
      writer.printf(Locale.US,
          "<rect x=\"0\" y=\"0\" width=\"%d\" height=\"%d\" stroke=\"none\" fill=\"#%06X\"/>\n",
          frame.width(), frame.height(), (bg & 0x00ffffff));
    }

    float invertedScale = 1.0f;
    float dx = -frame.left;
    float dy = -frame.top;

    SvgWriter w = new SvgWriter(writer, dx, dy);

    if (grid) {
      if (style.getGrid() != SketchStyle.Grid.NO_GRID) {
        int lineColor = style.getGridStrokeColor();
        if (lineColor == 0)
          lineColor = Color.TRANSPARENT;

        int markColor = style.getGridColor();
        if (markColor == 0)
          markColor = Color.TRANSPARENT;

        w.setColors(markColor, lineColor);
        w.writeStyle();

        writer.println("<g id=\"grid\">");

        // No target spacing is set, so it stays zero, and layout keeps the finest subdivision
        // whenever the base cell is positive.
        GridLines grid = new GridLines(context, sketch);
        grid.layout(bounds, invertedScale);
        grid.draw(w);
        writer.println("</g>");
      }
    }

    new SketchWalker(sketch).render(w);

    writer.println("</svg>");
    writer.close();
    // The PrintWriter records write errors for checkError instead of throwing, so the result is
    // true once the file opens.
    return true;
  }
}
