/*
 * Renders a sketch into an ARGB bitmap and writes it as PNG. The bitmap covers the document bounds
 * plus a margin, with neither side above 2560 pixels. Paper colour, grid and shapes are drawn in
 * document units; the watermark is drawn in pixels after the transform is restored.
 */
package com.evritia.skedio.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.evritia.schedios.HighlightRenderer;
import com.evritia.schedios.grid.GridLines;
import com.evritia.schedios.grid.SketchRenderer;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.symbols.SketchStyle;

import java.io.File;
import java.io.FileOutputStream;

public class PngExporter extends BaseExporter {
  private Context context;
  private boolean watermark;

  public PngExporter(Context context) {
    this.context = context;
    watermark = true;
  }

  private Bitmap renderBitmap(SketchDocument sketch) {
    float pixelsPerMM;

    SketchStyle style = sketch.getStyle();

    int color = style.getPaperColor();

    RectF bounds = new RectF();
    sketch.computeBounds(bounds, sketch.getRoot());
    // A negative inset grows the bounds by 6 units on every side.
    bounds.inset(-6f, -6f);

    pixelsPerMM = 4.1666665f;

    final int maximumSize = 2560;

    int w = (int) (pixelsPerMM * bounds.width());
    int h = (int) (pixelsPerMM * bounds.height());
    // Caps the larger side at 2560 pixels. Bounds of 1000 by 500 would give 4166 by 2083, so the
    // scale becomes min(2.56, 5.12) = 2.56 and the bitmap 2560 by 1280.
    if (w > maximumSize || h > maximumSize) {
      float ratio = Math.min(
          maximumSize / bounds.width(),
          maximumSize / bounds.height()
      );
      pixelsPerMM = ratio;
    }

    Bitmap bitmap = Bitmap.createBitmap(
        (int) (pixelsPerMM * bounds.width()),
        (int) (pixelsPerMM * bounds.height()),
        Bitmap.Config.ARGB_8888
    );

    Canvas canvas = new Canvas(bitmap);
    canvas.save();

    canvas.scale(pixelsPerMM, pixelsPerMM);
    canvas.translate(-bounds.left, -bounds.top);
    if (background)
      canvas.drawColor(color);

    HighlightRenderer r = new HighlightRenderer(canvas);

    if (grid) {
      if (style.getGrid() != SketchStyle.Grid.NO_GRID) {
        int mark, lines;

        // The color variable is reused: after the paper fill, it carries the grid mark colour.
        mark = style.getGridColor();
        if (mark == 0) {
          color = Color.TRANSPARENT;
        } else {
          color = mark;
        }

        lines = style.getGridStrokeColor();
        if (lines == 0) {
          lines = Color.TRANSPARENT;
        }

        r.setColors(color, lines);
        GridLines grid = new GridLines(context, sketch);
        // layout divides this by pixelsPerMM, so grid lines stay at least 10 bitmap pixels apart.
        grid.setTargetSpacing(10f);
        grid.layout(bounds, pixelsPerMM);
        grid.draw(r);
      }
    }

    SketchRenderer renderer = new SketchRenderer(sketch, sketch.getRoot());
    renderer.render(r);

    // Restoring drops the scale and translation, so the watermark below is placed in bitmap
    // pixels.
    canvas.restore();

    if (watermark) {
      drawWatermark(canvas, sketch);
    }

    return bitmap;
  }

  private void drawWatermark(Canvas canvas, SketchDocument sketch) {
    Paint textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setTextSize(32);
    textPaint.setTextSkewX(-0.25f);

    // The box is the text width plus 20 by the line height plus 10. Because ascent is negative,
    // the baseline lands descent plus 10 pixels above the bottom, and the text ends 20 pixels from
    // the right edge.
    int w = (int) (textPaint.measureText("Powered by Skedio") + 20);
    int h = (int) (-textPaint.ascent() + textPaint.descent() + 10);

    float x = (float) canvas.getWidth() - w;
    float y = (float) canvas.getHeight() - (textPaint.ascent() + h);

    if (canvas.getWidth() > w && canvas.getHeight() > h) {
      textPaint.setColor(sketch.getStyle().getWatermarkColor());
      canvas.drawText("Powered by Skedio", x, y, textPaint);
    }
  }

  @Override
  public boolean export(File file, SketchDocument sketch) {
    Bitmap bitmap = renderBitmap(sketch);
    try {
      FileOutputStream fos = new FileOutputStream(file);
      // Returns false when compression reports failure or anything throws; the bitmap is recycled
      // in every case.
      boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.close();
      if (!written) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      bitmap.recycle();
    }
    return true;
  }

  public void setWatermark(boolean watermark) {
    this.watermark = watermark;
  }
}
