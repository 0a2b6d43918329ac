/*
 * Stand-in for the Past DHT library, which no registry here serves: only what PastBlockStore calls.
 */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

/**
 * A content stored in the DHT.
 */
public interface PastContent extends Serializable {
  Id getId ();
  /**
   * Called before this content is stored under id, where existing (or null) is stored; returns
   * the content to keep.
   */
  PastContent checkInsert (Id id, PastContent existing);
}
