/*
 * Holds the entry list by reference, without copying, so later changes to that list show through.
 */
package lip6.pastis.result;

import java.util.List;

/**
 * Result of readdir: the Entry of each name in the directory
 */
public class ReaddirRes {

  private final List<Entry> entries;

  public ReaddirRes (List<Entry> entries) {
    this.entries = entries;
  }

  public List<Entry> getEntries () { return entries; }
}
