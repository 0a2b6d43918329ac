/*
 * A content-addressed block of file bytes whose blocknum is the offset divided by 8192; for
 * example, offset 16384 gives block 2.
 */
package lip6.pastis.block;

/**
 * A block of file data; its id is the hash of its bytes and offset
 */
public class FileData extends Block implements NumberedBlock {

  private final DataBlock data;

  public FileData (DataBlock data) {
    super(contentId(data));
    this.data = data;
  }

  public DataBlock getDataBlock () { return data; }

  public int blocknum () { return data.getOffset() / 8192; }
}
