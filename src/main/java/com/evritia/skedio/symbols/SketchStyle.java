/*
 * Preset visual themes for a sketch: paper colour, a five-entry drawing palette, grid type and
 * spacing, and cursor, handle, watermark and pointer-icon settings. The static block builds six
 * styles with ids 0 to 5. It configures each one through private setters and then puts it in the
 * styles map. After class initialisation, setWatermarkColor is the only setting that outside code
 * can change. palette and blackPalette are standalone colour lists that are not tied to any style.
 */
package com.evritia.skedio.symbols;

import java.util.Map;
import java.util.TreeMap;

public class SketchStyle {

  public enum Grid {
    CELL, RULER, NO_GRID
  }

  /**
   * Each per-style array has five entries, and its first entry becomes that style's primary
   * colour.
   */
  private static int colorsBlue[] = {
    0xFFFFFFFF, 0xFF0000FF, 0xFF40E0D0, 0xFF000000, 0xFF00FFFF, 
  };

  private static int colorsRed[] = {
    0xFF000000, 0xFFFF0000, 0xFF008000, 0xFF0000FF, 0xFFFFA500, 
  };

  private static int colorsWarm[] = {
    0xFFFFFFFF, 0xFF90EE90, 0xFFFFB6C1, 0xFFFFFFE0, 0xFFADD8E6, 
  };

  private static int colorsGrey[] = {
    0xFF000000, 0xFF808080, 0xFFA52A2A, 0xFF0000FF, 0xFFFFFFFF, 
  };

  private static int colorsCool[] = {
    0xFF33B5E5, 0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444,
  };

  private static int colorsGreen[] = {
    0xFF1A1A1A, 0xFFCD0000, 0xFF7D26CD, 0xFF4169E1, 0xFF008B00, 
  };

  /**
   * Fifteen colours, each with alpha 0xFF.
   */
  public static int palette[] = {
  0xFFFE2712, 0xFFFD5308, 0xFFFB9902, 0xFFFABC02, 0xFFFFFF33, 0xFFD0EA2B, 0xFF66B032,  0xFF0392CE, 0xFF0247FE, 0xFF3D01A4, 0xFF8601AF, 0xFFA7194B, 0xFF000000, 0xFF808080, 0xFFFFFFFF
  };

  // all-black palette
  public static int blackPalette[] = {
  0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000
  };

  private int primaryColor;
  private int edgeColor;
  private int accentColor;
  private int watermarkColor;
  private int pointerIconSet;
  private float gridSize;
  private int id;
  private int gridColor;
  private int gridStrokeColor;
  private int paperColorValue;
  private int cursorHighlightColor;
  private int gridStep;
  private int handleColor;
  private int cursorColor;
  private int vertexMarkerColor;

  /**
   * The array that was passed in, shared with the static colour list and with every caller of
   * getColors.
   */
  private int[] colors;

  private Grid grid;

  private int selectedHandleColor;


  public static Map<Integer, SketchStyle> styles = new TreeMap<Integer, SketchStyle>();

  /**
   * Built in its field initializer. The colour arrays and the styles map above it must already
   * exist because the constructor reads colors[0].
   */
  public static SketchStyle defaultStyle = new SketchStyle(0, 0xFF1C68A4, colorsBlue, 0xFF808080, 0xFFFFFF00); 

  public static SketchStyle plainStyle;
  public static SketchStyle darkStyle;
  public static SketchStyle rulerStyle;
  public static SketchStyle greenStyle;
  public static SketchStyle warmStyle;

  static {
    // Only the constructor has run for defaultStyle so far, so it is configured here. The other
    // styles are both created and configured inside this block.
    defaultStyle.setGrid(Grid.CELL, 72, 10, 0xFF92AACD, 0xFF5984B6);
    defaultStyle.setCursorColors(0xFFA9A9A9, 0xFFFA8072);
    defaultStyle.setHandleColors(0xFF2E8B57, 0xFF90EE90, 0xFF006400);
    defaultStyle.setWatermarkColor(0x80B5B5B5);
    defaultStyle.setPointerIconSet(0);
    register(defaultStyle);

    plainStyle = new SketchStyle(1, 0xFFffffff, colorsRed, 0xFF808080, 0xFFFF8C00);
    // NO_GRID is set explicitly with zero grid colours, as in the constructor default, so this
    // call only changes the size and the step from zero.
    plainStyle.setGrid(Grid.NO_GRID, 72, 10, 0, 0);
    plainStyle.setCursorColors(0xFF808080, 0xFFFA8072);
    plainStyle.setHandleColors(0xFF2E8B57, 0xFF90EE90, 0xFF006400);
    plainStyle.setWatermarkColor(0x80404040);
    plainStyle.setPointerIconSet(1);
    register(plainStyle);

    darkStyle = new SketchStyle(2, 0xFF000000, colorsWarm, 0xFF808080, 0xFFFFFF00);
    darkStyle.setGrid(Grid.NO_GRID, 72, 10, 0, 0);
    darkStyle.setCursorColors(0xFF808080, 0xFFFA8072);
    darkStyle.setHandleColors(0xFF2E8B57, 0xFF90EE90, 0xFF006400);
    darkStyle.setWatermarkColor(0x80404040);
    darkStyle.setPointerIconSet(0);
    register(darkStyle);

    rulerStyle = new SketchStyle(3, 0xFFFAEBD7, colorsGrey, 0xFF808080, 0xFFFF8C00);
    // The ruler grid uses a zero stroke colour, and a smaller size and step than the 72 and 10
    // used by the default cell grid.
    rulerStyle.setGrid(Grid.RULER, 21.6f, 4, 0xFF4682B4, 0);
    rulerStyle.setCursorColors(0xFF808080, 0xFFFA8072);
    rulerStyle.setHandleColors(0xFF2E8B57, 0xFF90EE90, 0xFF006400);
    rulerStyle.setWatermarkColor(0x80404040);
    rulerStyle.setPointerIconSet(1);
    register(rulerStyle);

    greenStyle = new SketchStyle(4, 0xFF1A1A1A, colorsCool, 0xFF808080, 0xFFFF8C00);
    greenStyle.setGrid(Grid.CELL, 7.2f, 1, 0xFF333333, 0);
    greenStyle.setCursorColors(0xFF808080, 0xFFFA8072);
    greenStyle.setHandleColors(0xFF2E8B57, 0xFF90EE90, 0xFF006400);
    greenStyle.setWatermarkColor(0x804F4F4F);
    greenStyle.setPointerIconSet(0);
    register(greenStyle);

    warmStyle = new SketchStyle(5, 0xFFE5E5E5, colorsGreen, 0xFF808080, 0xFFFF8C00);
    warmStyle.setGrid(Grid.CELL, 72, 10, 0xFF4F4F4F, 0xFFB5B5B5);
    warmStyle.setCursorColors(0xFF808080, 0xFFFA8072);
    warmStyle.setHandleColors(0xFF2E8B57, 0xFF90EE90, 0xFF006400);
    warmStyle.setWatermarkColor(0x80404040);
    warmStyle.setPointerIconSet(1);
    register(warmStyle);

  }

  /**
   * colors must be non-null and non-empty, or reading colors[0] throws. Every other setting starts
   * at zero and the grid starts at NO_GRID until the setters run.
   */
  private SketchStyle(int id, int paperColor, int[] colors, int edgeColor, int accentColor) {
    this.id = id;
    this.paperColorValue = paperColor;
    this.colors = colors;
    this.primaryColor = colors[0];
    this.edgeColor = edgeColor;
    this.accentColor = accentColor;
    grid = Grid.NO_GRID;
  }

  private void setCursorColors(int cursorColor, int cursorHighlightColor) {
    this.cursorColor = cursorColor;
    this.cursorHighlightColor = cursorHighlightColor;
  }

  private void setHandleColors(int handleColor, int selectedHandleColor, int vertexMarkerColor) {
    this.handleColor = handleColor;
    this.selectedHandleColor = selectedHandleColor;
    this.vertexMarkerColor = vertexMarkerColor;
  }

  private void setGrid(Grid grid, float gridSize, int gridStep, int gridColor, int gridStrokeColor) {
    this.grid = grid;
    this.gridSize = gridSize;
    this.gridColor = gridColor;
    this.gridStrokeColor = gridStrokeColor;
    this.gridStep = gridStep;    
  }

  private static void register(SketchStyle style) {
    styles.put(style.getId(), style);
  }

  private void setPointerIconSet(int pointerIconSet) {
    this.pointerIconSet = pointerIconSet;
  }

  public int getId() {
    return id;
  }

  /**
   * Unlike the other setters this one is public, so it can change a shared preset after
   * initialisation, which affects every user of that style.
   */
  public void setWatermarkColor(int w) {
    watermarkColor = w;
  }

  public int getPaperColor() {
    return paperColorValue;
  }

  /**
   * Returns the stored array, not a copy.
   */
  public int[] getColors() {
    return colors;
  }

  public int getPrimaryColor() {
    return primaryColor;
  }

  public Grid getGrid() {
    return grid;
  }

  public int getGridColor() {
    return gridColor;
  }

  public int getGridStrokeColor() {
    return gridStrokeColor;
  }

  public int getAccentColor() {
    return accentColor;
  }

  public float getGridSize() {
    return gridSize;
  }
  public int getCursorHighlightColor() {
    return cursorHighlightColor;
  }

  public int getCursorColor() {
    return cursorColor;
  }

  public int getHandleColor() {
    return handleColor;
  }

  public int getSelectedHandleColor() {
    return selectedHandleColor;
  }

  public int getVertexMarkerColor() {
    return vertexMarkerColor;
  }

  public int getPointerIconSet() {
    return pointerIconSet;
  }

  public int getWatermarkColor() {
    return watermarkColor;
  }

  public int getGridStep() {
    return gridStep;
  }


}
