/*
 * A synchronous local cache keyed by block id; lookupEntry also gives the time the block was
 * inserted.
 */
package lip6.pastis.cache;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;

/**
 * A local cache of blocks
 */
public interface BlockCache {
  /** The entry of bid, or null */
  CacheEntry lookupEntry (BlockId bid);
  /** The block of bid, or null */
  Block lookup (BlockId bid);
  void insert (Block block);
  void printStats (int level);
  void resetStats ();
}
