package lip6.pastis;

import java.io.Serializable;

import lip6.pastis.block.BlockId;

/**
 * A reference to a Pastis file (may be file or directory)
 */
public class Handle implements Serializable {

  /** identifier of the referenced block; the block type is usually inode */
  private BlockId blockid;

  /**
   * Holds a BlockId built from the argument, not the caller's instance. Handles are stored with
   * Java serialization in the root handle file, so changing fields here can make a stored file
   * unreadable.
   */
  public Handle (BlockId blockid) {
    this.blockid = new BlockId(blockid);
  }

  protected BlockId getBlockId () { return blockid; }

  /**
   * Equality and hashing go by block id only, so two handles to the same block are interchangeable
   * as map keys.
   */
  public boolean equals (Object o) { 
    return o instanceof Handle && this.blockid.equals(((Handle)o).getBlockId());
  }
  public int hashCode () { return blockid.hashCode(); }
  public String toString () { return blockid.toString(); }
  public byte[] raw() { return blockid.getRaw(); }

}
