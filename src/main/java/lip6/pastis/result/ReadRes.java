/*
 * Wraps the DataBlock that was read; its offset and size tell where the bytes sit in the file.
 */
package lip6.pastis.result;

import lip6.pastis.block.DataBlock;

/**
 * Result of read: the bytes read and their offset
 */
public class ReadRes {

  private final DataBlock block;

  public ReadRes (DataBlock block) {
    this.block = block;
  }

  public DataBlock getDataBlock () { return block; }
}
