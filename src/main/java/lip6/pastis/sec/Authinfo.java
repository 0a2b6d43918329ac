/*
 * A mutable, serializable pair of user and group ids, both zero until set; PermInfo holds one.
 */
package lip6.pastis.sec;

import java.io.Serializable;

/**
 * Identity of a user: user id and group id
 */
public class Authinfo implements Serializable {

  private int uid;
  private int gid;

  public int getUid () { return uid; }
  public void setUid (int uid) { this.uid = uid; }

  public int getGid () { return gid; }
  public void setGid (int gid) { this.gid = gid; }
}
