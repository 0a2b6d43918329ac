/*
 * An immutable pair of a cached block and the node-clock time, in milliseconds, when it was
 * inserted.
 */
package lip6.pastis.cache;

import lip6.pastis.block.Block;

/**
 * A cached block and when it was cached
 */
public class CacheEntry {

  private final Block block;
  private final long insertTime;

  public CacheEntry (Block block, long insertTime) {
    this.block = block;
    this.insertTime = insertTime;
  }

  public Block getBlock () { return block; }
  public long getInsertTime () { return insertTime; }
}
