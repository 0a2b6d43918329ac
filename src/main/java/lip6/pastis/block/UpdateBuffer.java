/*
 * Per-handle queues of blocks written but not yet committed. put appends a block, putClean keeps a
 * single copy of an inode at the tail, get scans every queue by id, and remove drops a handle's
 * queue. The puts and hits fields are counters only.
 */
package lip6.pastis.block;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import lip6.pastis.Handle;

/**
 * Blocks written unstably, kept per file handle until the file is committed
 */
public class UpdateBuffer {

  /**
   * This map is not synchronized. Each list keeps insertion order, which is the order getBlockList
   * returns.
   */
  private final Map<Handle, LinkedList<Block>> buffers = new HashMap<Handle, LinkedList<Block>>();
  private int puts;
  private int hits;

  /** Appends block to the blocks of handle */
  public void put (Handle handle, Block block) {
    buffers.computeIfAbsent(handle, h -> new LinkedList<Block>()).add(block);
    puts++;
  }

  /** Drops an earlier copy of inode from the blocks of handle and appends inode last */
  public void putClean (Handle handle, Inode inode) {
    LinkedList<Block> blocks = buffers.get(handle);
    // Dropping earlier copies leaves only the newest version of the inode, placed at the end of
    // the queue.
    if (blocks != null) blocks.removeIf(b -> b.getBlockId().equals(inode.getBlockId()));
    put(handle, inode);
  }

  /** A buffered block with that id, or null */
  public Block get (BlockId bid) {
    // Searches handles in HashMap order and returns the first match, so if two handles hold the
    // same id, which one is returned is unspecified. A hit is counted; a miss is not.
    for (LinkedList<Block> blocks : buffers.values())
      for (Block b : blocks)
        if (b.getBlockId().equals(bid)) {
          hits++;
          return b;
        }
    return null;
  }

  /** A copy of the blocks of handle, or null when none is buffered */
  public LinkedList<Block> getBlockList (Handle handle) {
    LinkedList<Block> blocks = buffers.get(handle);
    // Returns a copy so callers can iterate while the buffer changes.
    return (blocks == null)? null : new LinkedList<Block>(blocks);
  }

  public void remove (Handle handle) { buffers.remove(handle); }

  public void printStats (int level) {
    System.out.println(" ".repeat(2 * level) + "UpdateBuffer: puts=" + puts + ", hits=" + hits);
  }

  public void resetStats () {
    puts = 0;
    hits = 0;
  }
}
