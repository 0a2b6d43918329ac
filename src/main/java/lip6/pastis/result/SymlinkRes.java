/*
 * The result of symlink; like LookupRes, it gives the new link's handle through getHandle.
 */
package lip6.pastis.result;

import lip6.pastis.Handle;

/**
 * Result of symlink: the handle of the new entry
 */
public class SymlinkRes extends LookupRes {
  public SymlinkRes (Handle handle) {
    super(handle);
  }
}
