/*
 * Holds a sketch's id, name and style index; only the name can change after construction, and the
 * index selects the document's style.
 */
package com.evritia.skedio.sketch;

public class SketchInfo {
  private int id;
  private String name;
  private int styleIndex;

  public SketchInfo(int id, String name, int styleIndex) {
    this.id = id;
    this.styleIndex = styleIndex;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int getStyleIndex() {
    return styleIndex;
  }
}
