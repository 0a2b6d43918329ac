/*
 * The result of create; it adds nothing to LookupRes, so callers read the new handle with
 * getHandle.
 */
package lip6.pastis.result;

import lip6.pastis.Handle;

/**
 * Result of create: the handle of the new entry
 */
public class CreateRes extends LookupRes {
  public CreateRes (Handle handle) {
    super(handle);
  }
}
