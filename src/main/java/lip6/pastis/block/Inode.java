/*
 * The base of all inodes. It takes a fresh random id from the security controller, records the
 * type into the attributes, and carries a stamp. A static map lets traces print the name an inode
 * was created under.
 */
package lip6.pastis.block;

import java.util.HashMap;
import java.util.Map;

import lip6.pastis.Attributes;
import lip6.pastis.Name;
import lip6.pastis.sec.SecurityController;

/**
 * The block that describes a file, directory or symlink. Its id comes from the security
 * controller when it is built and stays for its life, through every update.
 */
public abstract class Inode extends Block {

  public static final String[] ENTRY_TYPES = { "file", "directory", "symlink" };

  /** Names of the inodes built here, for traces */
  private static final Map<BlockId, Name> debugNames = new HashMap<BlockId, Name>();

  private final Attributes attributes;
  private final BlockStamp stamp = new BlockStamp();

  /** type is 0 for a file, 1 for a directory and 2 for a symlink; it is set in attributes too */
  protected Inode (Attributes attributes, SecurityController securcont, int type) {
    // The id does not derive from the content, so updates to the inode keep the same DHT key.
    super(securcont.newInodeId());
    // This overwrites any type already set in the caller's attributes, which are kept by
    // reference.
    attributes.setType(type);
    this.attributes = attributes;
  }

  public Attributes getAttributes () { return attributes; }
  public int getType () { return attributes.getType(); }
  public BlockStamp getStamp () { return stamp; }

  public static void setInodeDebugName (Inode inode, Name name) {
    // Access is synchronized because HashMap is not thread-safe. Entries are never removed here,
    // and a later name for the same id replaces the earlier one.
    synchronized (debugNames) { debugNames.put(inode.getBlockId(), name); }
  }

  public static Name getInodeDebugName (BlockId bid) {
    synchronized (debugNames) { return debugNames.get(bid); }
  }
}
