/*
 * Catalogue of font families whose typefaces are read from app assets when first requested and
 * then cached per style. Each family records whether bold, italic and bold-italic files exist. A
 * style getter loads only when its flag is set and returns null otherwise, while regular is always
 * loaded. familiesById maps ids to families, and allFamilies lists the same thirteen families in a
 * different order from their ids.
 */
package com.evritia.skedio.symbols;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.evritia.skedio.sketch.SketchStorage;

import java.util.Map;
import java.util.TreeMap;

public class FontFamily {

  private int id;
  private String name;

  private Typeface regularFace;
  private Typeface boldFace;
  private Typeface italicFace;
  private Typeface boldItalicFace;

  private boolean hasBold;
  private boolean hasBoldItalic;
  private boolean hasItalic;

  public static FontFamily roboto = new FontFamily(0, "Roboto", true, true, true);

  public static FontFamily droidSansMono = new FontFamily(1, "Droid Sans Mono", false, false, false);
  public static FontFamily droidSans = new FontFamily(2, "Droid Sans", true, false, false);
  public static FontFamily droidSerif = new FontFamily(3, "Droid Serif", true, true, true);

  public static FontFamily robotoCondensed = new FontFamily(4, "Roboto Condensed", true, true, true);
  public static FontFamily philosopher = new FontFamily(5, "Philosopher", true, true, true);

  public static FontFamily lobster = new FontFamily(6, "Lobster", false, false, false);  
  public static FontFamily underdog = new FontFamily(7, "Underdog", false, false, false);
  public static FontFamily marckScript = new FontFamily(8, "Marck Script", false, false, false);
  public static FontFamily marmelad = new FontFamily(9, "Marmelad", false, false, false);
  public static FontFamily comfortaa = new FontFamily(10, "Comfortaa", true, false, false);
  public static FontFamily comicRelief = new FontFamily(11, "Comic Relief", false, false, false);
  public static FontFamily neucha = new FontFamily(12, "Neucha", false , false, false);

  /**
   * Declared after the family fields but before the static block, so the map exists by the time
   * register runs.
   */
  public static Map<Integer, FontFamily> familiesById = new TreeMap<Integer, FontFamily>();

  public static FontFamily[] allFamilies;

  static {
    register(roboto);
    register(droidSansMono);
    register(droidSans);
    register(droidSerif);

    register(robotoCondensed);
    register(philosopher);

    register(lobster);
    register(underdog);
    register(marckScript);
    register(marmelad);
    register(comfortaa);
    register(comicRelief);
    register(neucha);

    // The order here is independent of the ids, so an array index is not an id. For example,
    // robotoCondensed sits at index 1 but has id 4.
    allFamilies = new FontFamily[] { roboto, robotoCondensed, droidSans, droidSerif, droidSansMono, comicRelief, 
      comfortaa, philosopher, lobster, underdog, marckScript, marmelad, neucha};

  }

  private FontFamily(int id, String name, boolean hasBold, boolean hasItalic, boolean hasBoldItalic) {
    this.id = id;
    this.name = name;
    this.hasBold = hasBold;
    this.hasBoldItalic = hasBoldItalic;
    this.hasItalic = hasItalic;
  }

  /**
   * Builds the asset path from the family name with spaces removed. For example, "Droid Sans Mono"
   * with "Regular" gives fonts/DroidSansMono/DroidSansMono-Regular.ttf. It needs SketchStorage's
   * context, so it is only reached from the getters, not at class load.
   */
  private Typeface loadTypeface(String style) {
    AssetManager assets = SketchStorage.getAppContext().getAssets();
    String fileName = name.replace(" ", "");
    String url = "fonts/" + fileName + "/" + fileName + "-" + style + ".ttf";
    return Typeface.createFromAsset(assets, url);
  }

  private static void register(FontFamily family) {
    familiesById.put(family.getId(), family);
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Typeface getRegular() {
    if (regularFace == null) {
      regularFace = loadTypeface("Regular");
    }
    return regularFace;
  }

  /**
   * Returns null when the family has no bold file, so a null result means the style is absent.
   * Once loaded, the face is reused because boldFace is no longer null.
   */
  public Typeface getBold() {
    if (boldFace == null && hasBold) {
      boldFace = loadTypeface("Bold");
    }
    return boldFace;
  }

  public Typeface getItalic() {
    if (italicFace == null && hasItalic) {
      italicFace = loadTypeface("Italic");
    }
    return italicFace;
  }

  public Typeface getBoldItalic() {
    if (boldItalicFace == null && hasBoldItalic) {
      boldItalicFace = loadTypeface("BoldItalic");
    }
    return boldItalicFace;
  }

}
