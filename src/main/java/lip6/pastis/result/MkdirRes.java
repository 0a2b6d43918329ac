/*
 * The result of mkdir; like LookupRes, it gives the new directory's handle through getHandle.
 */
package lip6.pastis.result;

import lip6.pastis.Handle;

/**
 * Result of mkdir: the handle of the new entry
 */
public class MkdirRes extends LookupRes {
  public MkdirRes (Handle handle) {
    super(handle);
  }
}
