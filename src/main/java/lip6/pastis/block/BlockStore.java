/*
 * Asynchronous block storage: get and put answer through the callback rather than returning a
 * value, and printStats indents its output by level.
 */
package lip6.pastis.block;

import lip6.pastis.Callback;

/**
 * Where blocks are stored
 */
public interface BlockStore {
  /** Answers the block stored under bid, or null when there is none */
  void get (BlockId bid, int mode, BlockStamp stamp, Callback callback);
  /** Stores block and answers it */
  void put (Block block, int mode, Callback callback);
  void printStats (int level);
  void resetStats ();
}
