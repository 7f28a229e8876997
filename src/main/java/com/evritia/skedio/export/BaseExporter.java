/*
 * Shared base for exporters, holding the grid and background switches that subclasses read while
 * writing.
 */
package com.evritia.skedio.export;

public abstract class BaseExporter implements Exporter {
  protected boolean background;
  protected boolean grid;

  public void setGridEnabled(boolean enabled) {
    grid = enabled;
  }

  public void setBackgroundEnabled(boolean enabled) {
    background = enabled;
  }
}
