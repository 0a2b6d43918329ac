/*
 * Extends SetAttributes with an entry's type, link count, change time, filesystem id and file id.
 * Every constructor starts the link count at 1, the change time at the node's current time and the
 * file id at a value drawn from one PastisRandom shared by all instances.
 */
package lip6.pastis;

import java.util.Random;

import lip6.pastis.misc.PastisRandom;
import lip6.util.pastry.LocalNode;

/**
 * Attributes of a Pastis entry
 */
public class Attributes extends SetAttributes {

  /**
   * Created on the first newFileId call, then reused by every later instance.
   */
  private static Random random = null;

  private int type;
  private int nlinks;
  private long ctime;
  private long fsid;
  private long fileid;

  public Attributes () {
    this.nlinks = 1;
    this.ctime = LocalNode.currentTimeMillis();
    this.fsid = 0;
    this.fileid = newFileId();
  }

  public Attributes (SetAttributes sa) {
    // this() runs first, so the copy still gets a fresh file id and change time; only access and
    // modify times, permissions and size come from sa.
    this();
    setAtime(sa.getAtime());
    setMtime(sa.getMtime());
    setPermInfo(sa.getPermInfo());
    setSize(sa.getSize());
  }

  public void setAttributes (SetAttributes sa) {
    setAtime(sa.getAtime());
    setMtime(sa.getMtime());
    setPermInfo(sa.getPermInfo());
    setSize(sa.getSize());
  }

  public int getType () { return this.type; }
  public void setType (int type) { 
	  this.type = type; 
  }

  public int getNumLinks () { return this.nlinks; }

  public long getCtime () { return this.ctime; }
  public void setCtime (long time) { this.ctime = time; }

  public long getFsId () { return this.fsid; }

  public long getFileId () { return this.fileid; }

  /**
   * Utility routines
   */ 
  private long newFileId () {
    // Only the lazy creation is held under the class lock.
    synchronized (Attributes.class) {
		if (random == null) {
			random = new PastisRandom();
		}
    }
    return random.nextLong();
  }
}
