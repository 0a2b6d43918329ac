/*
 * A content-addressed block of directory entries whose blocknum is the number stored in the
 * entries. The entries must be complete before construction, because the id is hashed then.
 */
package lip6.pastis.block;

/**
 * A block of directory entries; its id is the hash of the entries and their number
 */
public class DirBlock extends Block implements NumberedBlock {

  private final DirEntries entries;

  public DirBlock (DirEntries entries) {
    super(contentId(entries));
    this.entries = entries;
  }

  public DirEntries getEntries () { return entries; }

  public int blocknum () { return entries.getNumber(); }
}
