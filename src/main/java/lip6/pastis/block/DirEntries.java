/*
 * A mutable list of one directory block's entries plus that block's number, with entries matched
 * by Name through a linear scan.
 */
package lip6.pastis.block;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lip6.pastis.Name;

/**
 * The entries of one directory block, at most MAX_ENTRIES, and the block's number
 */
public class DirEntries implements Serializable {

  public static final int MAX_ENTRIES = 64;

  private final int number;
  private final List<DirEntry> entries = new ArrayList<DirEntry>();

  public DirEntries (int number) {
    this.number = number;
  }

  public int getNumber () { return number; }

  public DirEntry getEntry (Name name) {
    // Returns the first entry whose name matches.
    for (DirEntry e : entries)
      if (e.getName().equals(name)) return e;
    return null;
  }

  /**
   * There is no check against MAX_ENTRIES or duplicate names here, so callers consult
   * getFreeEntries first.
   */
  public void addEntry (DirEntry entry) { entries.add(entry); }

  public void removeEntry (Name name) { entries.remove(getEntry(name)); }

  /** The entry named like d becomes o when o is given, else d */
  public void replaceEntry (DirEntry d, DirEntry o) {
    // The entry keeps its position. If no entry is named like d, indexOf gives -1 and set throws
    // IndexOutOfBoundsException.
    entries.set(entries.indexOf(getEntry(d.getName())), (o != null)? o : d);
  }

  /**
   * This goes negative if more than MAX_ENTRIES entries were added.
   */
  public int getFreeEntries () { return MAX_ENTRIES - entries.size(); }

  /**
   * Returns the live list, not a copy.
   */
  public List<DirEntry> getEntryList () { return entries; }
}
