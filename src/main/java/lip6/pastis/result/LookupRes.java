/*
 * An immutable holder of a handle; it is the base of the create, mkdir and symlink results, which
 * add nothing.
 */
package lip6.pastis.result;

import lip6.pastis.Handle;

/**
 * Result of lookup: the handle of the entry found
 */
public class LookupRes {

  private final Handle handle;

  public LookupRes (Handle handle) {
    this.handle = handle;
  }

  public Handle getHandle () { return handle; }
}
