/*
 * The base of every block kept in the DHT. The block's id is fixed at construction. Java
 * serialization is offered to all blocks, and content-addressed subclasses hash it through
 * contentId to derive their own id.
 */
package lip6.pastis.block;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A block stored in the DHT under its block id
 */
public abstract class Block implements Serializable {

  private final BlockId blockid;

  protected Block (BlockId blockid) {
    this.blockid = blockid;
  }

  public BlockId getBlockId () { return blockid; }

  /** The Java serialization of o */
  public static byte[] serialize (Object o) {
    // An IOException, such as one from an object that cannot be serialized, is rethrown unchecked
    // so callers need not declare it.
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(o);
      // Closing flushes the object stream, so the byte array is complete only after this.
      oos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** The id of a block that is addressed by its content: the hash of that content */
  protected static BlockId contentId (Serializable content) {
    return BlockId.hash(serialize(content));
  }
}
