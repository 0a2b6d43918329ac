/*
 * An immutable holder of the path a link points to.
 */
package lip6.pastis.result;

import lip6.pastis.Path;

/**
 * Result of readlink: the path the link points to
 */
public class ReadlinkRes {

  private final Path path;

  public ReadlinkRes (Path path) {
    this.path = path;
  }

  public Path getPath () { return path; }
}
