/*
 * A mutable run of file bytes starting at offset. By default it shares the caller's array, so
 * changes to that array show through unless a copy was asked for.
 */
package lip6.pastis.block;

import java.io.Serializable;

/**
 * Bytes of a file and the offset of the first one
 */
public class DataBlock implements Serializable {

  private final int offset;
  private byte[] data;

  public DataBlock (int offset, byte[] data) {
    this(offset, data, false);
  }

  /** With copy, the block keeps a copy of data rather than data itself */
  public DataBlock (int offset, byte[] data, boolean copy) {
    this.offset = offset;
    this.data = copy ? data.clone() : data;
  }

  public int getOffset () { return offset; }
  /**
   * The size is the array length, so data must not be null.
   */
  public int getSize () { return data.length; }

  public byte[] getData () { return data; }
  public byte[] getData (boolean copy) { return copy ? data.clone() : data; }

  /**
   * Replaces the bytes without copying them; the offset stays the same.
   */
  public void putData (byte[] data) { this.data = data; }
}
