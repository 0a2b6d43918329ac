/*
 * An immutable pair of a name and its handle, one per directory entry in readdir results.
 */
package lip6.pastis.result;

import lip6.pastis.Handle;
import lip6.pastis.Name;

/**
 * A name of a directory and the handle it stands for
 */
public class Entry {

  private final Name name;
  private final Handle handle;

  public Entry (Name name, Handle handle) {
    this.name = name;
    this.handle = handle;
  }

  public Name getName () { return name; }
  public Handle getHandle () { return handle; }
}
