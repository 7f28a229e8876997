/*
 * Reports a selection as a count plus an iterator of entries, each pairing a group with a sorted
 * set of its chosen items.
 */
package com.evritia.skedio.sketch;

import java.util.Iterator;
import java.util.NavigableSet;

public interface SelectionSource {
  class SelectionEntry {
    public Group2 group;
    public NavigableSet<SketchItem> items;

    public SelectionEntry(Group2 group, NavigableSet<SketchItem> items) {
      this.group = group;
      this.items = items;
    }
  }

  int count();

  Iterator<SelectionEntry> entryIterator();
}
