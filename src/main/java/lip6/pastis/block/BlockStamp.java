/*
 * Records the time, in milliseconds on the node clock, when update was last called; it serializes
 * along with its owner.
 */
package lip6.pastis.block;

import java.io.Serializable;

import lip6.util.pastry.LocalNode;

/**
 * When a block was last fetched or stored by this node
 */
public class BlockStamp implements Serializable {

  private long time;

  public void update () { time = LocalNode.currentTimeMillis(); }
}
