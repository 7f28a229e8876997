/*
 * Contract for writing a sketch document to a file and returning whether it succeeded.
 */
package com.evritia.skedio.export;

import com.evritia.skedio.sketch.SketchDocument;

import java.io.File;
import java.io.FileNotFoundException;

public interface Exporter {
  public boolean export(File file, SketchDocument sketch) throws FileNotFoundException;
}
