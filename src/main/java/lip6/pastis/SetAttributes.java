package lip6.pastis;

import java.io.Serializable;

import lip6.pastis.sec.PermInfo;
import lip6.util.pastry.LocalNode;

/**
 * class <I><b>SetAttributes</b></I><br><br>
 * 
 * Describes a set of possibly modified attributes <br><br>
 * 
 */
public class SetAttributes implements Serializable {

	/**
	 * Attributes of an  Inode
	 */
	private PermInfo perminfo;
	
	/**
	 * Size of an  Inode
	 */
	private long size;
	/**
	 * Last Access time of an  Inode
	 */
	private long atime;
	
	/**
	 * Last Modification time of an  Inode
	 */
	private long mtime;
	
	/**
	 * Constructor<br><br>
	 * 
	 * This constructor sets the default attributes.<br><br>
	 * 
	 */
	public SetAttributes() {
		perminfo = new PermInfo();
		// 511 is octal 0777: read, write and execute for owner, group and others.
		perminfo.setMode(511);
		perminfo.getAuthinfo().setUid(0);
		perminfo.getAuthinfo().setGid(0);
		size = 0;
		// The clock is read twice, so atime and mtime may differ by the time between the two
		// calls.
		atime = LocalNode.currentTimeMillis();
		mtime = LocalNode.currentTimeMillis();
	}
	
	/**
	 * Constructor<br><br>
	 *
	 * 
	 * @param perminfo is the permission information of an inode
	 */
	public SetAttributes(PermInfo perminfo) {
		// The given PermInfo is kept by reference, so later changes the caller makes to it show up
		// here.
		this.perminfo = perminfo;
		size = 0;
		atime = LocalNode.currentTimeMillis();
		mtime = LocalNode.currentTimeMillis();
	}


	/**
	 * Constructor<br><br>
	 * 
	 * @param attributes
	 *            is the initial set of attributes
	 */
	public SetAttributes(Attributes attributes) {
		 // Only mode, uid and gid are copied, into a fresh PermInfo, so this set shares no
		 // permission state with attributes.
		 perminfo = new PermInfo();
		perminfo.setMode(attributes.getPermInfo().getMode());
		perminfo.getAuthinfo().setUid(attributes.getPermInfo().getAuthinfo().getUid());
		perminfo.getAuthinfo().setGid(attributes.getPermInfo().getAuthinfo().getGid());
		 size = attributes.getSize();
		 atime = attributes.getAtime();
		 mtime = attributes.getMtime();
	}
	
	/**
	 * method <I><b>setPermInfo</b></I><br><br>
	 * 
	 * method to set permission info<br><br>
	 * 
	 * @param perminfo is the new permission info
	 * 
	 */
	public void setPermInfo(PermInfo perminfo) {
		this.perminfo = perminfo;
	}
	/**
	 * method <I><b>getPermInfo</b></I><br><br>
	 * 
	 * method to get the permission info<br><br>
	 * 
	 * @return perminfo 
	 */
	public PermInfo getPermInfo () {
		return perminfo;
	}
	
	public long getSize () {
		return size;
	}
	public void setSize(long size) {
		this.size=size;
	}
	
	public long getAtime () {
			return atime;
		}
		public void setAtime(long atime) {
			this.atime=atime;
		}
		
		public long getMtime () {
			return mtime;
		}
		public void setMtime(long  mtime) {
			this.mtime=mtime;
		}

	
}
