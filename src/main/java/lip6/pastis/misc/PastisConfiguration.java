/*
 * A process-wide singleton of tuning flags read by other parts. Its fields are public, mutable and
 * unsynchronized, so set them before building a PastisImpl.
 */
package lip6.pastis.misc;

import lip6.pastis.BlockSpread;

/**
 * The configuration shared by every part of Pastis; its fields may be set before a PastisImpl is
 * built.
 */
public class PastisConfiguration {

  /**
   * Created eagerly when the class loads, so getInstance always returns the same object.
   */
  private static final PastisConfiguration instance = new PastisConfiguration();

  public static PastisConfiguration getInstance () { return instance; }

  /** Number of entries of the inode, block and stamp caches */
  public int inodeCacheSize = 1000;
  public int blockCacheSize = 1000;
  public int stampCacheSize = 1000;

  /** How long a cached inode may be used, in milliseconds */
  public long fileInodeCacheTimeout = 3000;
  /**
   * By default, directory inodes may be cached ten times longer than file inodes.
   */
  public long directoryInodeCacheTimeout = 30000;

  /** BlockSpread.CLOSE_TO_OPEN, READ_YOUR_WRITES or SERIALIZED_UPDATES */
  public int defaultFileConsistencyModel = BlockSpread.CLOSE_TO_OPEN;

  /** Insert the inode of a new entry while the directory inode is fetched */
  public boolean doParallelDirectoryUpdate = true;

  /** Send the stamp of a cached inode with each fetch of it */
  public boolean useInodeCacheForFetch = false;

  /** Whether files and directories are written from several nodes */
  public boolean writeShareFiles = false;
  public boolean writeShareDirectories = false;

  /** Trace levels that Trace prints, one bit each; none by default */
  public int traceMask = 0;
}
