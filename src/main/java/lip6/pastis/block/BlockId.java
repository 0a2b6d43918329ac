/*
 * An immutable 20-byte key of a block, made from raw bytes or as a SHA-1 digest. It compares and
 * hashes by content so it can key maps, and it prints as lowercase hex.
 */
package lip6.pastis.block;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Identifier of a block: 20 bytes, the key of the block in the DHT
 */
public class BlockId implements Serializable {

  private final byte[] raw;

  public BlockId (byte[] raw) {
    // The array is cloned so that later changes to the caller's array cannot alter this id or its
    // hash.
    this.raw = raw.clone();
  }

  public BlockId (BlockId bid) {
    this(bid.raw);
  }

  /** The SHA-1 hash of the parts, one after the other */
  public static BlockId hash (byte[]... parts) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      // Parts are fed in order with no separator, so hash(a, b) equals the hash of a and b
      // concatenated.
      for (byte[] part : parts) md.update(part);
      return new BlockId(md.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a copy, which keeps the id immutable.
   */
  public byte[] getRaw () { return raw.clone(); }

  public boolean equals (Object o) {
    return o instanceof BlockId && Arrays.equals(raw, ((BlockId)o).raw);
  }
  public int hashCode () { return Arrays.hashCode(raw); }

  public String toString () {
    StringBuilder sb = new StringBuilder();
    // Each byte becomes two hex digits, so a 20-byte id prints as 40 characters.
    for (byte b : raw) sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
