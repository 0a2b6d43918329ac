package lip6.pastis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockNotFoundException;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.DataBlock;
import lip6.pastis.block.DirBlock;
import lip6.pastis.block.DirEntry;
import lip6.pastis.block.DirInode;
import lip6.pastis.block.FileInode;
import lip6.pastis.block.Inode;
import lip6.pastis.block.SymlinkInode;
import lip6.pastis.cache.BlockCacheImpl;
import lip6.pastis.misc.CommandContext;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.SynchronousCallback;
import lip6.pastis.misc.Trace;
import lip6.pastis.past.PastBlockStore;
import lip6.pastis.result.CreateRes;
import lip6.pastis.result.Entry;
import lip6.pastis.result.GetattrRes;
import lip6.pastis.result.InvalidBlockSizeException;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.MkdirRes;
import lip6.pastis.result.OperationNotSupportedException;
import lip6.pastis.result.PastisException;
import lip6.pastis.result.ReadRes;
import lip6.pastis.result.ReaddirRes;
import lip6.pastis.result.ReadlinkRes;
import lip6.pastis.result.StaleHandleException;
import lip6.pastis.result.SymlinkRes;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.SecurityController;
import lip6.util.StatisticsPrinter;
import lip6.util.pastry.LocalNode;

import rice.p2p.past.Past;

/**
 * Main class of the Pastis filesystem.
 *
 * Every operation has an asynchronous version, which signals its result on a
 * callback, and a synchronous version that waits for that result.
 */

public final class PastisImpl 
	implements Pastis, StatisticsPrinter {

  /** The root handle is stored in a file in the user's home directory */
  private static final String rootHandleFilePath = System.getProperty("user.home") + "/.pastisRootHandle";

  /** Reference to the Pastis static configuration */
  private static final PastisConfiguration configuration = PastisConfiguration.getInstance();

  /** Kind of router to access the blocks stored in the DHT */
  private BlockSpread bspread;
  /**
   * Shared by the block store and every inode this class creates.
   */
  private SecurityController securcont;

  /** The rootHandle is the handle of the file system */
  private Handle roothandle;

  /** Filesystem statistics */
  private Stats stats;

  /** Tracing switch */
  private static final boolean enabled = true;
  /**
   * Messages go out at trace level 4, prefixed with the class name.
   */
  private void trace (String s) { if (enabled) Trace.i(4, "PastisImpl."+s); }

  /**
   * Constructor, using a Past DHT as the block store
   */
  public PastisImpl (Past dht) {
    // The controller must exist before the store, which takes it as an argument.
    this.securcont = new SecurityController();
    PastBlockStore pds = new PastBlockStore(dht, securcont);
    // The single Past store serves as both the immutable and the mutable block store.
    initObjectFields(pds, pds, securcont);
  }

  /**
   * Constructor, using two separate block stores
   */
  public PastisImpl (BlockStore immutableStore, BlockStore mutableStore, SecurityController securcont) {
    initObjectFields(immutableStore, mutableStore, securcont);
  }

  private void initObjectFields (BlockStore immutableStore, BlockStore mutableStore, SecurityController securcont) {
    this.trace("PastisImpl:");
    // Stays null until initialize() runs, so getRootHandle() returns null before then.
    this.roothandle = null;

    /** assume infinite disk space */
    this.stats = new Stats(); 
    // These figures are fixed here and no operation in this class ever updates them.
    stats.blockSize = 8192;
    stats.nameLength = 2048; 
    stats.blocksTotal = Integer.MAX_VALUE;
    stats.blocksFree = Integer.MAX_VALUE;
    stats.filesTotal = Integer.MAX_VALUE;
    stats.filesFree = Integer.MAX_VALUE;

    this.securcont = securcont;

    BlockCacheImpl inodeCache = new BlockCacheImpl(configuration.inodeCacheSize, "Inode", false);
    BlockCacheImpl blockCache = new BlockCacheImpl(configuration.blockCacheSize, "Block", true);
    // BlockSpread owns both caches; every inode and block access in this class goes through it.
    this.bspread = new BlockSpread(immutableStore, mutableStore, inodeCache, blockCache);
  }

  public Stats getStats () { return this.stats; }
  public Handle getRootHandle () { return this.roothandle; }

  public void initialize (Callback cb) {
    // With a null callback nothing runs and the root handle stays null.
    if (cb == null) return;
    try {
      initRootHandle(cb);
    } catch (PastisException e) {
      cb.receiveException(e);
    }
  }

  public void initialize () throws PastisException {
    initRootHandle(null);
  }

  /**
   * Order: reuse a stored handle; otherwise create the root inode, persist its handle, and only
   * then insert the inode. A failed file write leaves nothing in the network.
   */
  private void initRootHandle (Callback cb) throws PastisException {
    /* First check if the root handle is stored in a file */
    roothandle = readRootHandle(rootHandleFilePath);
    // A stored handle is used as is; the root inode is not fetched to check it.
    if (roothandle != null) {
		trace("initRootHandle: rootHandle="+roothandle);
		if (cb != null) cb.receiveResult(null);
		return;
    }

    // new Attributes() gives the root a random file id and the current ctime.
    Inode ri = new DirInode(new Attributes(), securcont);
    Inode.setInodeDebugName(ri, new Name("/"));
    this.roothandle = new Handle(ri.getBlockId());
    trace("initRootHandle: created roothandle="+roothandle);

    if (!writeRootHandle(rootHandleFilePath, roothandle)) {
		/* can't write root handle file */
		PastisException e = new PastisException("I/O error", 5);
		if (cb != null)  { cb.receiveException(e); return; }
		else throw e;
    }

    /* Now that the root handle is known, insert the root inode in the net */
    trace("initRootHandle: inserting root inode into network");
    if (cb != null)  {
      // In the asynchronous path the insert result goes straight to the caller's callback.
      putInode(ri, cb, Pastis.UNSTABLE);
    } else {
		SynchronousCallback scb = new SynchronousCallback();
		putInode(ri, scb, Pastis.UNSTABLE);
		scb.waitResult();
    }
  }

  /**
   * A missing file returns null, which makes initRootHandle create a new root. Unreadable content
   * or a wrong class is an I/O error, and the file is left as it is.
   */
  private Handle readRootHandle (String pathname) throws PastisException {
    File f = new File(pathname);
    if (!f.exists()) return null;
    try (FileInputStream fis = new FileInputStream(f); ObjectInputStream ois = new ObjectInputStream(fis)) {
		Handle handle = (Handle)ois.readObject();
		trace("initRootHandle: using root handle stored in "+f.getAbsolutePath());
		return handle;
    } catch (Exception e) {
		PastisException pe = new PastisException("I/O error", 5);
		pe.initCause(e);
		throw pe;
    }
  }

  private boolean writeRootHandle (String pathname, Handle handle) {
    File f = new File(pathname);
    try {
      // The result is not checked; FileOutputStream truncates an existing file anyway. Only an
      // IOException makes this return false.
      f.createNewFile();
      try (FileOutputStream fos = new FileOutputStream(f); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
        oos.writeObject(handle);
      }
      trace("initRootHandle: root handle has been stored in "+f.getAbsolutePath());
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Lookup an entry in a directory
   */
  public void lookup (Handle dirHandle, Name name, Authinfo ainfo, Callback cb) {
    LookupCont cont = new LookupCont(this);
    LookupCtx ctx = new LookupCtx(this);
    ctx.name = name;
    ctx.callback = cb;
    trace("lookup: handle="+dirHandle+", name="+name);
    // setContext pairs the continuation with its context and returns the continuation to pass on.
    getInode(dirHandle.getBlockId(), cont.setContext(ctx), true, BlockSpread.CACHED);
  }
  public LookupRes lookup (Handle handle, Name name, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    lookup(handle, name, ainfo, acb);
    return (LookupRes)acb.waitResult();
  }

  /**
   * Get the attributes of a file/directory
   */
  public void getattr (Handle handle, Authinfo ainfo, Callback cb) {
    trace("getattr: handle="+handle);
    /* Get the inode with locking */
    Callback cont = new GetattrCont2(cb);
    // Fetched with the lock flag set.
    getInode(handle.getBlockId(), cont, true, BlockSpread.LATEST);
  }

  public GetattrRes getattr (Handle handle, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    getattr(handle, ainfo, acb);
    return (GetattrRes)acb.waitResult();
  }

  /**
   * Set the attributes of a file or directory
   */
  public void setattr (Handle handle, SetAttributes sa, Authinfo ainfo, Callback cb) {
    trace("setattr: handle=" + handle);
    /* Get the inode with locking */
    Callback cont = new SetattrCont1(sa, cb);
    getInode(handle.getBlockId(), cont, true, BlockSpread.LOCK);
  }
  
  public void setattr (Handle handle, SetAttributes sattrs, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    setattr(handle, sattrs, ainfo, acb);
    acb.waitResult();
  }

  /** Check access */
  public void access (Handle handle, PermMask mask, Authinfo ainfo, Callback cb) {
	throw new RuntimeException("not implemented yet");
  }

  /** Open a file */
  public long open (Handle handle, int flags, Authinfo ainfo) throws PastisException {
    /* just make sure that an inode exists */
    SynchronousCallback scb = new SynchronousCallback();
    int op = (flags == O_RDONLY)? BlockSpread.READ : BlockSpread.WRITE;
    getInode(handle.getBlockId(), scb, true, op);
    scb.waitResult();
    return 0;
  }

  public void read (Handle handle, int offset, int size, Authinfo ainfo, Callback cb) {
    trace("read: handle="+handle+", offset="+offset+", size="+size);

    ReadCont cont = new ReadCont(this);
    ReadCtx ctx = new ReadCtx(this);
    ctx.offset = offset;
    ctx.size = size;
    ctx.ainfo = ainfo;
    ctx.handle = handle;
    ctx.callback = cb;
    // Unlike lookup, read fetches the inode without locking.
    getInode(handle.getBlockId(), cont.setContext(ctx), false, BlockSpread.READ);
  }

  public long read (Handle handle, ByteBuffer dst, long offset) throws PastisException {
    SynchronousCallback scb = new SynchronousCallback();
    // dst.put throws BufferOverflowException if the returned data exceeds the buffer's remaining
    // space.
    read(handle, (int)offset, dst.capacity(), null, scb);
    ReadRes rr = (ReadRes)scb.waitResult();
    dst.put(rr.getDataBlock().getData(true));
    return rr.getDataBlock().getSize();
  }

  public void write (Handle handle, DataBlock block, int mode, Authinfo ainfo, Callback cb) {
    trace("write: handle="+handle+", offset="+block.getOffset()+", size="+block.getSize()+", mode="+((mode == Pastis.STABLE)? "stable" : "unstable"));

    WriteCont cont = new WriteCont(this);
    WriteCtx ctx = new WriteCtx(this);
    ctx.handle = handle;
    ctx.block = block;
    ctx.ainfo = ainfo;
    ctx.mode = mode;
    ctx.callback = cb;

    // Oversized blocks are rejected on the caller's thread before any fetch. The limit is 1114112
    // bytes.
    if (block.getSize() > 1114112) {
      cb.receiveException(new InvalidBlockSizeException());
      return;
    }

    /* get the inode, without locking */
    getInode(handle.getBlockId(), cont.setContext(ctx), false, BlockSpread.WRITE);
  }

  public long write (Handle handle, ByteBuffer src, long offset) throws PastisException {
    SynchronousCallback scb = new SynchronousCallback();
    // src.get throws BufferUnderflowException if fewer than capacity bytes remain from its
    // position.
    byte[] data = new byte[src.capacity()];
    src.get(data);
    DataBlock dblock = new DataBlock((int)offset, data, true);
    write(handle, dblock, Pastis.UNSTABLE, null, scb);
    scb.waitResult();
    return data.length;
  }

  /**
   * Flush all pending operations on the handle
   */
  public void commit (Handle handle, Callback cb) {
    trace("commit: handle="+handle);
    // Pending work for the handle is flushed by BlockSpread, which reports on cb.
    bspread.flush(handle, cb);
  }

  /**
   * Version of commit that blocks until all commit operations have complete
   */
  public void fsync (Handle handle) throws PastisException {
    SynchronousCallback scb = new SynchronousCallback();
    commit(handle, scb);
    scb.waitResult();
  }

  public void close (Handle handle) throws PastisException {
    SynchronousCallback scb = new SynchronousCallback();
    // Close does no more than fsync: it waits for the handle to be flushed.
    commit(handle, scb);
    scb.waitResult();
  }

  /**
   * Reads the entries of a directory
   */
  public void readdir (Handle handle, Authinfo ainfo, Callback cb) {
    /* Get the directory inode */
    ReaddirCont cont = new ReaddirCont(this);
    CommandContext ctx = new CommandContext();
    ctx.callback = cb;
    trace("readdir: handle="+handle);
    getInode(handle.getBlockId(), cont.setContext(ctx), true, BlockSpread.CACHED); 
  }

  public Entry[] readdir (Handle handle, Authinfo ainfo) throws PastisException {
    SynchronousCallback scb = new SynchronousCallback();
    readdir(handle, ainfo, scb);
    ReaddirRes rr = (ReaddirRes)scb.waitResult();
    // Converts the entry list into an array.
    return rr.getEntries().toArray(new Entry[0]);
  }

  /**
   * Reads a symbolic link
   */
  public void readlink (Handle handle, Authinfo ainfo, Callback cb) {
    /* Get the symlink inode */
    ReadlinkCont cont = new ReadlinkCont(this);
    CommandContext ctx = new CommandContext();
    ctx.callback = cb;
    trace("readlink: handle="+handle);
    getInode(handle.getBlockId(), cont.setContext(ctx), true, BlockSpread.CACHED); 
  }

  public Path readlink (Handle handle, Authinfo ainfo) throws PastisException {
    SynchronousCallback scb = new SynchronousCallback();
    readlink(handle, ainfo, scb);
    ReadlinkRes rr = (ReadlinkRes)scb.waitResult();
    return rr.getPath();
  }

  /**
   * Creates an entry in a directory.
   * The inode and handle of the new entry are created, then the directory
   * inode is fetched and locked. With parallel directory updates, the entry
   * inode is inserted in the network at the same time.
   */
  private void updateDirectory (Handle dirHandle, Name name, int type, CreateFlags createFlags, SetAttributes sattrs, Path path, Authinfo ainfo, Callback cb) {

    trace("updateDirectory: handle="+dirHandle+", name="+name+", type: "+Inode.ENTRY_TYPES[type]+", parallel="+configuration.doParallelDirectoryUpdate);
    DirectoryUpdateContext dctx = new DirectoryUpdateContext(this, dirHandle, name, type, sattrs, path, cb);

    // In parallel mode one continuation receives both the directory fetch and the entry-inode
    // insert results.
    Callback cont = null;
    if (configuration.doParallelDirectoryUpdate) 
      cont = new PutNewDirectoryEntry(this, dctx);
    else
      cont = new PutNewEntryInode(this, dctx);

    trace("updateDirectory: creating entry inode and handle");
    // Type 0 is a file, 1 a directory and 2 a symlink, as passed by create, mkdir and symlink. Any
    // other value throws.
    switch (dctx.type) {
      case 0:
	dctx.inode = new FileInode(dctx.attributes, securcont);
	break;
      case 1:
	dctx.inode = new DirInode(dctx.attributes, securcont);
	break;
      case 2:
	dctx.inode = new SymlinkInode(dctx.path, dctx.attributes, securcont);
	break;
      default:
	throw new RuntimeException("unknown inode type");
    }
    Inode.setInodeDebugName(dctx.inode, dctx.name);

    /* Create the entry handle */
    dctx.handle = new Handle(dctx.inode.getBlockId());

    trace("updateDirectory: get and locking directory "+dirHandle);

    /* Get the directory inode and lock it */
    getInode(dirHandle.getBlockId(), cont, true, BlockSpread.LOCK);

    /* Put the entry / file / symlink inode */
    if (configuration.doParallelDirectoryUpdate) {
		trace("updateDirectory: inserting entry inode in network");
		putInode(dctx.inode, cont, Pastis.UNSTABLE);
    }
  }

  public void create (Handle handle, Name name, CreateFlags createFlags, SetAttributes sattrs, Authinfo ainfo, Callback cb) {
    updateDirectory(handle, name, 0, createFlags, sattrs, null, ainfo, cb);
  }

  public Handle mknod (Handle handle, Name name, CreateFlags createFlags, SetAttributes sattrs, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    create(handle, name, createFlags, sattrs, ainfo, acb);
    CreateRes result = (CreateRes)acb.waitResult();
    return result.getHandle();
  }

  public void mkdir (Handle handle, Name name, SetAttributes sattrs, Authinfo ainfo, Callback cb) {
    updateDirectory(handle, name, 1, null, sattrs, null, ainfo, cb);
  }
  public Handle mkdir (Handle handle, Name name, SetAttributes sattrs, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    mkdir(handle, name, sattrs, ainfo, acb);
    MkdirRes result = (MkdirRes)acb.waitResult();
    return result.getHandle();
  }

  public void symlink (Handle dirHandle, Name name, Path path, SetAttributes sattrs, Authinfo ainfo, Callback cb) {
    updateDirectory(dirHandle, name, 2, null, sattrs, path, ainfo, cb);
  }
  public Handle symlink (Handle dirHandle, Name name, Path path, SetAttributes sattrs, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    symlink(dirHandle, name, path, sattrs, ainfo, acb);
    SymlinkRes result = (SymlinkRes)acb.waitResult();
    return result.getHandle();
  }

  public void link () {
	  throw new RuntimeException("not implemented yet");
  }

  /**
   * Remove a directory or file
   */
  private void remove (Handle handle, Name name, boolean isDirectory, Authinfo ainfo, Callback cb) {
    /* get the directory inode */
    trace("remove: handle="+handle+", name="+name);
    RemoveCont1 cont1 = new RemoveCont1(this);
    RemoveCtx ctx = new RemoveCtx(this);
    ctx.name = name;
    // This flag is the only difference between remove and rmdir.
    ctx.isDirectory = isDirectory;
    ctx.callback = cb;

    // The parent directory is fetched with the lock flag set, as in setattr and rename.
    getInode(handle.getBlockId(), cont1.setContext(ctx), true, BlockSpread.LOCK);
  }

  public void remove (Handle handle, Name name, Authinfo ainfo, Callback cb) {
    remove(handle, name, false, ainfo, cb);
  }
  public void remove (Handle handle, Name name, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    remove(handle, name, ainfo, acb);
    acb.waitResult();
  }

  public void rmdir (Handle handle, Name name, Authinfo ainfo, Callback cb) {
    remove(handle, name, true, ainfo, cb);
  }
  public void rmdir (Handle handle, Name name, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    rmdir(handle, name, ainfo, acb);
    acb.waitResult();
  }

  public void rename (Handle sdirHandle, Name sname, Handle ddirHandle, Name dname, Authinfo ainfo, Callback cb) {

    trace("rename: from="+sdirHandle+", name="+sname+", to="+ddirHandle+", name="+dname);

    // One context is shared by every rename phase.
    RenameContext rctx = new RenameContext(this, sdirHandle, sname, ddirHandle, dname, cb);
    Callback rph1 = new RenamePhase1(this, rctx);

    if (!sdirHandle.equals(ddirHandle)) {
      System.err.println("JMB-MOVE BETWEEN DIRECTORIES NOT IMPLEMENTED YET");
      cb.receiveException(new OperationNotSupportedException());
      return;
    }

    /* lock the directory */
    getInode(sdirHandle.getBlockId(), rph1, true, BlockSpread.LOCK);
  }
  public void rename (Handle sdirHandle, Name sname, Handle ddirHandle, Name dname, Authinfo ainfo) throws PastisException {
    SynchronousCallback acb = new SynchronousCallback();
    rename(sdirHandle, sname, ddirHandle, dname, ainfo, acb);
    acb.waitResult();
  }

  /**
   * StatisticsPrinter interface
   */
  public void printStats () { printStats(0); }
  /**
   * Statistics come only from the security controller and the block router.
   */
  public void printStats (int level) {
    this.securcont.printStats(level);
    this.bspread.printStats(level);
  }
  public void resetStats () { 
    this.securcont.resetStats();
    this.bspread.resetStats();
  }

  /**
   * Low-level routines
   */
  
  private void getInode (BlockId blkid, Callback cb, boolean lock, int mode) {
    // The lock flag and the mode are passed to BlockSpread unchanged.
    bspread.getInode(blkid, cb, lock, mode);
  }

  private void putInode (Inode inode, Callback cb, int mode) {
    bspread.putInode(inode, cb, mode);
  }

  /** Check whether an exception is a BlockNotFound exception and in this case pass a StaleHandleException to the callback */
  private void checkStale (Exception e, Callback cb) {
    if (e instanceof BlockNotFoundException)
      cb.receiveException(new StaleHandleException());    
    else
      cb.receiveException(e);
  }

  private static PastisException notADirectory () { return new PastisException("not a directory", 20); }
  private static PastisException isADirectory () { return new PastisException("is a directory", 21); }

  /**
   * Gets the entry called name from the directory inode dir for cont; a dir that is not a directory
   * or has no such entry fails on cont's callback.
   */
  private void getDirEntry (Object dir, Name name, Step cont) {
    if (!(dir instanceof DirInode)) {
      cont.callback.receiveException(notADirectory());
      return;
    }
    bspread.getDirEntry((DirInode)dir, name, new Step(this, cont.callback) {
	public void receiveResult (Object entry) {
	  if (entry == null) callback.receiveException(new PastisException("no such entry", 2));
	  else cont.receiveResult(entry);
	}
      });
  }

  /**
   * Puts dEntry in the directory inode dir as BlockSpread.putDirEntry does, and records the id of a
   * directory block that comes back before cont goes on.
   */
  private void putDirEntry (DirInode dir, DirEntry dEntry, DirEntry newEntry, Step cont) {
    bspread.putDirEntry(dir, dEntry, newEntry, new Step(this, cont.callback) {
	public void receiveResult (Object o) {
	  if (o instanceof DirBlock)
	    dir.getDBids().setDataBid(((DirBlock)o).blocknum(), ((DirBlock)o).getBlockId());
	  cont.receiveResult(o);
	}
      });
  }

  /**
   * putDirEntry in the directory inode dir, got with LOCK, then sets its mtime, puts it back with
   * RELEASE and answers result on cb.
   */
  private void updateEntry (Inode dir, DirEntry dEntry, DirEntry newEntry, Object result, Callback cb) {
    putDirEntry((DirInode)dir, dEntry, newEntry, new Step(this, cb) {
	public void receiveResult (Object o) {
	  dir.getAttributes().setMtime(LocalNode.currentTimeMillis());
	  putInode(dir, new Step(pastis, callback) {
	      public void receiveResult (Object o) { callback.receiveResult(result); }
	    }, BlockSpread.RELEASE);
	}
      });
  }

  /**
   * Continuations of the commands. A step passes a failure to the command's callback, a missing
   * inode as a StaleHandleException.
   */
  private abstract static class Step implements Callback {
    final PastisImpl pastis;
    Callback callback;

    Step (PastisImpl pastis, Callback callback) {
      this.pastis = pastis;
      this.callback = callback;
    }

    public void receiveException (Exception e) { pastis.checkStale(e, callback); }
  }

  /** A continuation that gets its context, and the callback in it, from setContext */
  private abstract static class Cont<C extends CommandContext> extends Step {
    C ctx;

    Cont (PastisImpl pastis) { super(pastis, null); }

    Callback setContext (C ctx) {
      this.ctx = ctx;
      this.callback = ctx.callback;
      return this;
    }
  }

  private static class LookupCtx extends CommandContext {
    Name name;
    LookupCtx (PastisImpl pastis) {}
  }

  /** Answers the handle of the entry called ctx.name in the directory inode */
  private static class LookupCont extends Cont<LookupCtx> {
    LookupCont (PastisImpl pastis) { super(pastis); }

    public void receiveResult (Object dir) {
      pastis.getDirEntry(dir, ctx.name, new Step(pastis, callback) {
	  public void receiveResult (Object entry) {
	    callback.receiveResult(new LookupRes(new Handle(((DirEntry)entry).getBlockId())));
	  }
	});
    }
  }

  /** Answers the attributes of the inode */
  private class GetattrCont2 extends Step {
    GetattrCont2 (Callback cb) { super(PastisImpl.this, cb); }

    public void receiveResult (Object inode) {
      callback.receiveResult(new GetattrRes(((Inode)inode).getAttributes()));
    }
  }

  /** Sets the attributes of the inode, got with LOCK, and puts it back with RELEASE */
  private class SetattrCont1 extends Step {
    private final SetAttributes sa;

    SetattrCont1 (SetAttributes sa, Callback cb) {
      super(PastisImpl.this, cb);
      this.sa = sa;
    }

    public void receiveResult (Object o) {
      Inode inode = (Inode)o;
      inode.getAttributes().setAttributes(sa);
      inode.getAttributes().setCtime(LocalNode.currentTimeMillis());
      putInode(inode, callback, BlockSpread.RELEASE);
    }
  }

  private static class ReadCtx extends CommandContext {
    int offset;
    int size;
    Authinfo ainfo;
    Handle handle;
    ReadCtx (PastisImpl pastis) {}
  }

  /** Reads the range, clipped to the size of the file inode, from the file's blocks */
  private static class ReadCont extends Cont<ReadCtx> {
    ReadCont (PastisImpl pastis) { super(pastis); }

    public void receiveResult (Object o) {
      if (!(o instanceof FileInode)) {
	callback.receiveException(isADirectory());
	return;
      }
      FileInode inode = (FileInode)o;
      int size = (int)Math.max(0, Math.min(ctx.size, inode.getAttributes().getSize() - ctx.offset));
      DataBlock block = new DataBlock(ctx.offset, new byte[size]);
      if (size == 0) {
	callback.receiveResult(new ReadRes(block));
	return;
      }
      pastis.bspread.retrieveBlocks(inode, block, false, new Step(pastis, callback) {
	  public void receiveResult (Object blocks) {
	    BlockSpread.mergeBlocks((List)blocks, block);
	    callback.receiveResult(new ReadRes(block));
	  }
	});
    }
  }

  private static class WriteCtx extends CommandContext {
    Handle handle;
    DataBlock block;
    Authinfo ainfo;
    int mode;
    WriteCtx (PastisImpl pastis) {}
  }

  /**
   * Fetches the partial blocks at the edges of the range, builds the new blocks and stores them
   * (STABLE) or buffers them (UNSTABLE), then updates the file inode and puts it.
   */
  private static class WriteCont extends Cont<WriteCtx> {
    WriteCont (PastisImpl pastis) { super(pastis); }

    public void receiveResult (Object o) {
      if (!(o instanceof FileInode)) {
	callback.receiveException(isADirectory());
	return;
      }
      FileInode inode = (FileInode)o;
      BlockSpread bspread = pastis.bspread;
      bspread.retrieveBlocks(inode, ctx.block, true, new Step(pastis, callback) {
	  public void receiveResult (Object fetched) {
	    List blocks = bspread.updateBlocks((List)fetched, ctx.block);
	    bspread.putBlocks(ctx.handle, inode, blocks, ctx.mode == Pastis.STABLE, new Step(pastis, callback) {
		public void receiveResult (Object done) {
		  Attributes attrs = inode.getAttributes();
		  attrs.setSize(Math.max(attrs.getSize(), (long)ctx.block.getOffset() + ctx.block.getSize()));
		  attrs.setMtime(LocalNode.currentTimeMillis());
		  int mode = (ctx.mode == Pastis.STABLE)? BlockSpread.REGULAR : BlockSpread.REGULAR | BlockSpread.TO_BUFFER;
		  pastis.putInode(inode, callback, mode);
		}
	      });
	  }
	});
    }
  }

  /** Lists the entries of the directory inode */
  private static class ReaddirCont extends Cont<CommandContext> {
    ReaddirCont (PastisImpl pastis) { super(pastis); }

    public void receiveResult (Object dir) {
      if (!(dir instanceof DirInode)) {
	callback.receiveException(notADirectory());
	return;
      }
      pastis.bspread.getDirEntries((DirInode)dir, new Step(pastis, callback) {
	  public void receiveResult (Object dEntries) {
	    List<Entry> entries = new ArrayList<Entry>();
	    for (Object o : (List)dEntries)
	      entries.add(new Entry(((DirEntry)o).getName(), new Handle(((DirEntry)o).getBlockId())));
	    callback.receiveResult(new ReaddirRes(entries));
	  }
	});
    }
  }

  /** Answers the path of the symlink inode */
  private static class ReadlinkCont extends Cont<CommandContext> {
    ReadlinkCont (PastisImpl pastis) { super(pastis); }

    public void receiveResult (Object o) {
      if (o instanceof SymlinkInode)
	callback.receiveResult(new ReadlinkRes(((SymlinkInode)o).getPath()));
      else
	callback.receiveException(new PastisException("not a symlink", 22));
    }
  }

  /** State of create, mkdir and symlink: the new entry's name, type, attributes, inode and handle */
  private static class DirectoryUpdateContext extends CommandContext {
    final PastisImpl pastis;
    final Name name;
    final int type;
    final Path path;
    final Attributes attributes = new Attributes();
    Inode inode;
    Handle handle;

    DirectoryUpdateContext (PastisImpl pastis, Handle dir, Name name, int type, SetAttributes sattrs, Path path, Callback cb) {
      this.pastis = pastis;
      this.name = name;
      this.type = type;
      this.path = path;
      this.callback = cb;
      if (sattrs != null) attributes.setAttributes(sattrs);
      attributes.setType(type);
    }

    /** Adds the entry to the directory inode, got with LOCK, and answers the new handle */
    void addEntry (Inode dir) {
      if (!(dir instanceof DirInode)) {
	callback.receiveException(notADirectory());
	return;
      }
      LookupRes result = (type == 0)? new CreateRes(handle) : (type == 1)? new MkdirRes(handle) : new SymlinkRes(handle);
      pastis.updateEntry(dir, new DirEntry(name, inode.getBlockId()), null, result, callback);
    }
  }

  /** Inserts the entry inode once the directory inode has come, then adds the entry */
  private static class PutNewEntryInode extends Step {
    private final DirectoryUpdateContext dctx;

    PutNewEntryInode (PastisImpl pastis, DirectoryUpdateContext dctx) {
      super(pastis, dctx.callback);
      this.dctx = dctx;
    }

    public void receiveResult (Object dir) {
      pastis.putInode(dctx.inode, new Step(pastis, callback) {
	  public void receiveResult (Object o) { dctx.addEntry((Inode)dir); }
	}, Pastis.UNSTABLE);
    }
  }

  /**
   * Receives the directory inode and the result of the entry inode's insert, in either order, and
   * adds the entry once both are in.
   */
  private static class PutNewDirectoryEntry extends Step {
    private final DirectoryUpdateContext dctx;
    private Inode dir = null;
    private boolean inserted = false;

    PutNewDirectoryEntry (PastisImpl pastis, DirectoryUpdateContext dctx) {
      super(pastis, dctx.callback);
      this.dctx = dctx;
    }

    public synchronized void receiveResult (Object o) {
      if (((Inode)o).getBlockId().equals(dctx.inode.getBlockId())) inserted = true;
      else dir = (Inode)o;
      if (inserted && dir != null) dctx.addEntry(dir);
    }
  }

  private static class RemoveCtx extends CommandContext {
    Name name;
    boolean isDirectory;
    RemoveCtx (PastisImpl pastis) {}
  }

  /**
   * Gets the entry from the directory inode, got with LOCK, checks the entry's inode against
   * remove or rmdir, then removes the entry.
   */
  private static class RemoveCont1 extends Cont<RemoveCtx> {
    RemoveCont1 (PastisImpl pastis) { super(pastis); }

    public void receiveResult (Object dir) {
      pastis.getDirEntry(dir, ctx.name, new Step(pastis, callback) {
	  public void receiveResult (Object entry) {
	    pastis.getInode(((DirEntry)entry).getBlockId(), new Step(pastis, callback) {
		public void receiveResult (Object inode) {
		  if (ctx.isDirectory && !(inode instanceof DirInode))
		    callback.receiveException(notADirectory());
		  else if (!ctx.isDirectory && inode instanceof DirInode)
		    callback.receiveException(isADirectory());
		  else if (!ctx.isDirectory)
		    removeEntry((Inode)dir);
		  else
		    pastis.bspread.getDirEntries((DirInode)inode, new Step(pastis, callback) {
			public void receiveResult (Object entries) {
			  if (((List)entries).isEmpty()) removeEntry((Inode)dir);
			  else callback.receiveException(new PastisException("directory not empty", 66));
			}
		      });
		}
	      }, true, BlockSpread.CACHED);
	  }
	});
    }

    private void removeEntry (Inode dir) {
      pastis.updateEntry(dir, new DirEntry(ctx.name, null), null, null, callback);
    }
  }

  /** State of a rename within one directory */
  private static class RenameContext extends CommandContext {
    final Name sname;
    final Name dname;

    RenameContext (PastisImpl pastis, Handle sdir, Name sname, Handle ddir, Name dname, Callback cb) {
      this.sname = sname;
      this.dname = dname;
      this.callback = cb;
    }
  }

  /**
   * Gets the source entry from the directory inode, got with LOCK, removes an entry that has the
   * new name, then gives the source entry the new name.
   */
  private static class RenamePhase1 extends Step {
    private final RenameContext rctx;

    RenamePhase1 (PastisImpl pastis, RenameContext rctx) {
      super(pastis, rctx.callback);
      this.rctx = rctx;
    }

    public void receiveResult (Object o) {
      pastis.getDirEntry(o, rctx.sname, new Step(pastis, callback) {
	  public void receiveResult (Object source) {
	    DirInode dir = (DirInode)o;
	    DirEntry sentry = (DirEntry)source;
	    Step rename = new Step(pastis, callback) {
		public void receiveResult (Object r) {
		  pastis.updateEntry(dir, sentry, new DirEntry(rctx.dname, sentry.getBlockId()), null, callback);
		}
	      };
	    pastis.bspread.getDirEntry(dir, rctx.dname, new Step(pastis, callback) {
		public void receiveResult (Object dest) {
		  if (dest == null) rename.receiveResult(null);
		  else pastis.putDirEntry(dir, new DirEntry(rctx.dname, null), null, rename);
		}
	      });
	  }
	});
    }
  }
}
