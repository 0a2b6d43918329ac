/*
 * Lets directory blocks and file data blocks be handled alike by their position and id.
 */
package lip6.pastis.block;

/**
 * A block that has a number in its file or directory
 */
public interface NumberedBlock {
  int blocknum ();
  BlockId getBlockId ();
}
