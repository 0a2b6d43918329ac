/*
 * The base of file and directory inodes that holds the block-id tree. It has a direct list based
 * at 0 plus the ids of an iblock and an iiblock, both null until set.
 */
package lip6.pastis.block;

import lip6.pastis.Attributes;
import lip6.pastis.sec.SecurityController;

/**
 * An inode that lists blocks: the ids of the first 136 directly, the iblock of the next 136 and
 * the iiblock of the iblocks beyond.
 */
public abstract class IndirectBlockStore extends Inode {

  /**
   * Level 0 with base 0 covers block numbers 0 to 135; the list is changed in place through
   * getDBids.
   */
  private final BlockIdList dbids = new BlockIdList(0, 0);
  private BlockId ibids;
  private BlockId iibids;

  protected IndirectBlockStore (Attributes attributes, SecurityController securcont, int type) {
    super(attributes, securcont, type);
  }

  public BlockIdList getDBids () { return dbids; }

  /** Id of the iblock, or null */
  public BlockId getIBids () { return ibids; }
  public void setIBids (BlockId bid) { this.ibids = bid; }

  /** Id of the iiblock, or null */
  public BlockId getIIBids () { return iibids; }
  public void setIIBids (BlockId bid) { this.iibids = bid; }
}
