/*
 * Holds the attributes by reference, so changes to them show through this result.
 */
package lip6.pastis.result;

import lip6.pastis.Attributes;

/**
 * Result of getattr
 */
public class GetattrRes {

  private final Attributes attributes;

  public GetattrRes (Attributes attributes) {
    this.attributes = attributes;
  }

  public Attributes getAttributes () { return attributes; }
}
