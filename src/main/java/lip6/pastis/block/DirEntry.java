/*
 * An immutable pairing of a name with its inode's block id, serialized inside directory blocks and
 * inodes.
 */
package lip6.pastis.block;

import java.io.Serializable;

import lip6.pastis.Name;

/**
 * A name in a directory and the id of its inode; a null id stands for removing the name
 */
public class DirEntry implements Serializable {

  private final Name name;
  private final BlockId blockid;

  public DirEntry (Name name, BlockId blockid) {
    this.name = name;
    this.blockid = blockid;
  }

  public Name getName () { return name; }
  public BlockId getBlockId () { return blockid; }
}
