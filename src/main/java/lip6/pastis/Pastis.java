package lip6.pastis;

import java.nio.ByteBuffer;

import lip6.pastis.block.DataBlock;
import lip6.pastis.result.Entry;
import lip6.pastis.result.GetattrRes;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;

/**
 * Interface to the Pastis file system
 */

public interface Pastis {

  /** standard flags */
  public static final int O_RDONLY = 0x0000;
  /**
   * Write modes for write(). The synchronous write and the root and entry inode inserts in
   * PastisImpl always use UNSTABLE.
   */
  public static final int UNSTABLE = 0;
  public static final int STABLE = 1;

  /**
   * Initializes the Pastis node; asynchronous version
   * @param cb callback on which the result is signalled
   */
  public void initialize (Callback cb); 
  
  /**
   * Initializes the Pastis node; synchronous version
   */
  public void initialize () throws PastisException;

  /**
   * Returns a set of statistics on the filesystem
   */
  public Stats getStats ();

  /**
   * Returns the handle of the root directory
   */
  public Handle getRootHandle ();

  /**
   * Looks up an entry 
   * @param handle directory in which the lookup takes place
   * @param name name of the entry
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void lookup (Handle handle, Name name, Authinfo ainfo, Callback cb);
  /**
   * Each synchronous variant runs the asynchronous one and waits for its callback, returning its
   * result or throwing its failure.
   */
  public LookupRes lookup (Handle handle, Name name, Authinfo ainfo) throws PastisException;
  
  /**
   * Gets the attributes of an entry
   * @param handle the entry whose attributes should be returned
   */
  public void getattr (Handle handle, Authinfo ainfo, Callback cb);
  /**
   * Synchronous getattr; returns the result object delivered to the callback.
   */
  public GetattrRes getattr (Handle handle, Authinfo ainfo) throws PastisException;

  /** 
   * Sets the attributes of an entry
   * @param handle the entry whose attributes should be set
   * @param sattrs the attributes to set or reset
   */
  public void setattr (Handle handle, SetAttributes sattrs, Authinfo ainfo, Callback cb);
  /**
   * Synchronous setattr; returns once the callback has reported.
   */
  public void setattr (Handle handle, SetAttributes sattrs, Authinfo ainfo) throws PastisException;

 
  public void access (Handle handle, PermMask mask, Authinfo ainfo, Callback cb);
  /**
   * Flags equal to O_RDONLY fetch the inode in the same mode as read(); any other value uses
   * write()'s mode. Only checks that the inode can be fetched.
   */
  public long open (Handle handle, int flags, Authinfo ainfo) throws PastisException;


  /**
   * Reads a file
   * @param handle handle of the file
   * @param offset offset of the first byte to read
   * @param size number of bytes to read
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void read (Handle handle, int offset, int size, Authinfo ainfo, Callback cb);
  /**
   * The offset is narrowed to int and the read size is the buffer's capacity, not its remaining
   * space.
   */
  public long read (Handle handle, ByteBuffer bb, long offset) throws PastisException;

  /**
   * Writes a file
   * @param handle handle of the file
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void write (Handle handle, DataBlock block, int mode, Authinfo ainfo, Callback cb);
  /**
   * Writes the buffer's capacity in bytes, taken from its current position, at the offset narrowed
   * to int.
   */
  public long write (Handle handle, ByteBuffer bb, long offset) throws PastisException;

  /**
   * Commits pending writes to a file
   */
  public void commit (Handle handle, Callback cb);
  
  /**
   * Synchronizes a file
   * this is a synchronous version of the commit command
   */
  public void fsync (Handle handle) throws PastisException;

  /**
   * Closes a file
   */
  public void close (Handle handle) throws PastisException;

  /**
   * Reads the entries of a directory
   * @param handle handle of the directory
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void readdir (Handle handle, Authinfo ainfo, Callback cb);
  /**
   * Synchronous readdir; returns the entries as an array.
   */
  public Entry[] readdir (Handle handle, Authinfo ainfo) throws PastisException; 

  /**
   * Reads the contents of a symlink
   * @param handle handle of the symlink
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void readlink (Handle handle, Authinfo ainfo, Callback cb);
  /**
   * Synchronous readlink; returns the stored target path.
   */
  public Path readlink (Handle handle, Authinfo ainfo) throws PastisException; 


  /**
   * Creates a file
   * @param handle handle of the directory in which the file is created
   * @param name name of the file
   * @param createFlags verification value, exclusive create or not
   * @param sattrs attributes of the file (permissions, etc)
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void create (Handle handle, Name name, CreateFlags createFlags, SetAttributes sattrs, Authinfo ainfo, Callback cb);
  /**
   * Synchronous create; returns the handle of the new file.
   */
  public Handle mknod (Handle handle, Name name, CreateFlags createFlags, SetAttributes sattrs, Authinfo ainfo) throws PastisException;

  /**
   * Creates a directory
   * @param handle handle of the directory in which the directory is created
   * @param name name of the new dirctory
   * @param sattrs attributes of the file (permissions, etc)
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void mkdir (Handle handle, Name name, SetAttributes sattrs, Authinfo ainfo, Callback cb);
  /**
   * Synchronous mkdir; returns the handle of the new directory.
   */
  public Handle mkdir (Handle handle, Name name, SetAttributes sattrs, Authinfo ainfo) throws PastisException;

  public void link ();

  /**
   * Creates a symbolic link
   * @param handle handle of the directory in which the symilnk is created
   * @param name name of the symlink
   * @param path path where the symlink points to
   * @param sattrs attributes of the symlink (c.f. mkdir())
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void symlink (Handle handle, Name name, Path path, SetAttributes sattrs, Authinfo ainfo, Callback cb);
  /**
   * Synchronous symlink; returns the handle of the new link.
   */
  public Handle symlink (Handle handle, Name name, Path path, SetAttributes sattrs, Authinfo ainfo) throws PastisException;

  /**
   * Removes a file
   * @param handle handle of the directory in which the name resides
   * @param name name of the file
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void remove (Handle handle, Name name, Authinfo ainfo, Callback cb);
  /**
   * Synchronous remove; shares one routine with rmdir, told apart by a directory flag.
   */
  public void remove (Handle handle, Name name, Authinfo ainfo) throws PastisException;

  /**
   * Removes an empty directory
   * @param handle handle of the parent directory 
   * @param name name of the directory to removed
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void rmdir (Handle handle, Name name, Authinfo ainfo, Callback cb);
  /**
   * Synchronous rmdir; returns once the callback has reported.
   */
  public void rmdir (Handle handle, Name name, Authinfo ainfo) throws PastisException;

  /**
   * Renames an entry
   * @param fromHandle handle of the directory from which the old name is removed
   * @param fromName old name
   * @param toHandle handle of the directory in which the new name is inserted
   * @param toName new name
   * @param ainfo authorization information
   * @param cb callback on which the result is signalled
   */
  public void rename (Handle fromHandle, Name fromName, Handle toHandle, Name toName, Authinfo ainfo, Callback cb);
  /**
   * Synchronous rename; returns once the callback has reported.
   */
  public void rename (Handle fromHandle, Name fromName, Handle toHandle, Name toName, Authinfo ainfo) throws PastisException;


}
