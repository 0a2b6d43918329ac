/*
 * A directory inode that holds up to ten entries inline and counts the directory blocks that hold
 * the rest. Slots are found by a linear scan, and a null slot is free. As a type-1 inode it
 * inherits the block-id lists.
 */
package lip6.pastis.block;

import lip6.pastis.Attributes;
import lip6.pastis.Name;
import lip6.pastis.sec.SecurityController;

/**
 * Inode of a directory: 10 entries of its own, the others in nblocks directory blocks
 */
public class DirInode extends IndirectBlockStore {

  /**
   * Null slots may sit anywhere; entries are never compacted.
   */
  private final DirEntry[] local = new DirEntry[10];
  private int nblocks = 0;

  public DirInode (Attributes attributes, SecurityController securcont) {
    super(attributes, securcont, 1);
  }

  /** The entry in local slot i, or null */
  public DirEntry getLocalEntry (int i) { return local[i]; }

  public DirEntry getLocalEntry (Name name) {
    int i = find(name);
    return (i < 0)? null : local[i];
  }

  /** Replaces the local entry of that name, else takes a free slot */
  public void setLocalEntry (DirEntry entry) {
    int i = find(entry.getName());
    // An existing name is overwritten in place; otherwise the first free slot is used. With no
    // free slot, find gives -1 and the write throws, so check getFreeLocalEntries first.
    local[(i < 0)? find(null) : i] = entry;
  }

  public boolean removeLocalEntry (Name name) {
    // Removing only nulls the slot; no other slot moves.
    return replaceLocalEntry(name, null);
  }

  /** The local entry called name becomes entry; false when there is none */
  public boolean replaceLocalEntry (Name name, DirEntry entry) {
    int i = find(name);
    if (i < 0) return false;
    // A null entry frees the slot.
    local[i] = entry;
    return true;
  }

  public int getFreeLocalEntries () {
    int n = 0;
    for (DirEntry e : local) if (e == null) n++;
    return n;
  }

  public int getNBlocks () { return nblocks; }
  public void setNBlocks (int nblocks) { this.nblocks = nblocks; }

  /** Slot of the entry called name, of a free slot when name is null, or -1 */
  private int find (Name name) {
    for (int i = 0; i < local.length; i++)
      if ((name == null)? local[i] == null : local[i] != null && local[i].getName().equals(name))
        return i;
    return -1;
  }
}
