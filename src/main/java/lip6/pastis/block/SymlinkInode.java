/*
 * A type-2 inode that stores the target path itself, with no data blocks; the path is fixed at
 * construction.
 */
package lip6.pastis.block;

import lip6.pastis.Attributes;
import lip6.pastis.Path;
import lip6.pastis.sec.SecurityController;

/**
 * Inode of a symbolic link: the path it points to
 */
public class SymlinkInode extends Inode {

  private final Path path;

  public SymlinkInode (Path path, Attributes attributes, SecurityController securcont) {
    super(attributes, securcont, 2);
    this.path = path;
  }

  public Path getPath () { return path; }
}
