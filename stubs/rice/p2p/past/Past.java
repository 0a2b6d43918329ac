/*
 * Stand-in for the Past DHT library, which no registry here serves: only what PastBlockStore calls.
 */
package rice.p2p.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;

/**
 * A DHT storing contents under their ids.
 */
public interface Past {
  /** Stores a content; the continuation receives Boolean.TRUE once it is stored */
  void insert (PastContent content, Continuation command);
  /** The continuation receives the content stored under id, or null when there is none */
  void lookup (Id id, Continuation command);
}
