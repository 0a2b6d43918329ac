/*
 * A fixed array of 136 block ids covering numbers base to base+135. Callers index by absolute
 * block number, and the list subtracts base.
 */
package lip6.pastis.block;

import java.io.Serializable;

/**
 * The ids of 136 consecutive blocks, from block number base on. Level 0 lists data blocks in an
 * inode, level 1 data blocks in an iblock, level 2 iblocks in an iiblock.
 */
public class BlockIdList implements Serializable {

  private final int level;
  private final int base;
  private final BlockId[] bids = new BlockId[136];

  public BlockIdList (int level, int base) {
    this.level = level;
    this.base = base;
  }

  public int getLevel () { return level; }

  /**
   * An n outside base..base+135 throws ArrayIndexOutOfBoundsException; for example, with base 136,
   * n 140 maps to slot 4.
   */
  public BlockId getDataBid (int n) { return bids[n - base]; }
  public void setDataBid (int n, BlockId bid) { bids[n - base] = bid; }
}
