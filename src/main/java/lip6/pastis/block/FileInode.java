/*
 * A type-0 inode whose data blocks are listed through the inherited direct list and iblock and
 * iiblock ids.
 */
package lip6.pastis.block;

import lip6.pastis.Attributes;
import lip6.pastis.sec.SecurityController;

/**
 * Inode of a file
 */
public class FileInode extends IndirectBlockStore {
  public FileInode (Attributes attributes, SecurityController securcont) {
    super(attributes, securcont, 0);
  }
}
