/*
 * An LRU cache of blocks built on LRUList that wraps each block with its insert time and counts
 * hits and misses. In immutable mode a cached id is never replaced; otherwise inserting overwrites
 * the entry.
 */
package lip6.pastis.cache;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.util.LRUList;
import lip6.util.pastry.LocalNode;

/**
 * A cache of at most size blocks that drops the least recently used one
 */
public class BlockCacheImpl implements BlockCache {

  private final LRUList<BlockId, CacheEntry> entries;
  private final String name;
  /**
   * Blocks addressed by their content never change, so inserting one that is cached keeps the
   * cached entry; an inode inserted again replaces its older copy.
   */
  private final boolean immutable;
  private int hits;
  private int misses;

  public BlockCacheImpl (int size, String name, boolean immutable) {
    // LRUList drops the least recently used entry once size is exceeded.
    this.entries = new LRUList<BlockId, CacheEntry>(size, LocalNode.getClock());
    this.name = name;
    this.immutable = immutable;
  }

  public CacheEntry lookupEntry (BlockId bid) {
    CacheEntry entry = entries.lookup(bid);
    // Every call counts, including calls made through lookup.
    if (entry == null) misses++;
    else hits++;
    return entry;
  }

  public Block lookup (BlockId bid) {
    CacheEntry entry = lookupEntry(bid);
    return (entry == null)? null : entry.getBlock();
  }

  /** A null block, which a store answers for a missing id, is not cached */
  public void insert (Block block) {
    // This check calls LRUList directly, so it counts neither a hit nor a miss, but it does
    // refresh the entry's recency.
    if (block == null || (immutable && entries.lookup(block.getBlockId()) != null)) return;
    // A replaced entry gets a fresh insert time and becomes the most recently used.
    entries.insert(block.getBlockId(), new CacheEntry(block, LocalNode.currentTimeMillis()));
  }

  public void printStats (int level) {
    System.out.println(" ".repeat(2 * level) + name + " cache: hits=" + hits + ", misses=" + misses);
  }

  public void resetStats () {
    hits = 0;
    misses = 0;
  }
}
