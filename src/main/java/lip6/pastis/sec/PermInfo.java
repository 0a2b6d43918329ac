/*
 * A mutable mode plus an owner Authinfo that is created with it and is only ever changed in place
 * through getAuthinfo.
 */
package lip6.pastis.sec;

import java.io.Serializable;

/**
 * Permissions of an entry: its mode and the identity of its owner
 */
public class PermInfo implements Serializable {

  private int mode;
  private final Authinfo authinfo = new Authinfo();

  public int getMode () { return mode; }
  public void setMode (int mode) { this.mode = mode; }

  public Authinfo getAuthinfo () { return authinfo; }
}
