/*
 * A content-addressed wrapper of a BlockIdList, stored as an iblock or iiblock. The list must be
 * filled before construction, since its id is hashed then.
 */
package lip6.pastis.block;

/**
 * A block of block ids; its id is the hash of that list
 */
public class IndirectBlock extends Block {

  private final BlockIdList bids;

  public IndirectBlock (BlockIdList bids) {
    super(contentId(bids));
    this.bids = bids;
  }

  public BlockIdList getBlockIds () { return bids; }
}
