/*
 * Connects file-system operations to two block stores: inodes go through inodeStore and every
 * other block through blockStore, each with its own BlockCache in front, while an update buffer
 * keyed by Handle holds blocks written but not yet stored. Reads look in the update buffer, then
 * the cache, then the store, and each result comes back through Callback objects whose counters
 * wait for one reply per requested block. File data is cut into 8192-byte blocks numbered from
 * zero: 136 direct ids in the inode, 136 more behind one indirect block, and 136×136 behind a
 * double-indirect block. A write is either parked in the update buffer and later pushed by flush,
 * which stores a trailing file inode after the other blocks with RELEASE, or stored at once with
 * at most 16 data-block puts in flight. Directories keep some entries inside the inode and the
 * rest in directory blocks reached through the same block numbering.
 */
package lip6.pastis;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockIdList;
import lip6.pastis.block.BlockNotFoundException;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.DataBlock;
import lip6.pastis.block.DirBlock;
import lip6.pastis.block.DirEntries;
import lip6.pastis.block.DirEntry;
import lip6.pastis.block.DirInode;
import lip6.pastis.block.FileData;
import lip6.pastis.block.FileInode;
import lip6.pastis.block.IndirectBlock;
import lip6.pastis.block.IndirectBlockStore;
import lip6.pastis.block.Inode;
import lip6.pastis.block.NumberedBlock;
import lip6.pastis.block.UpdateBuffer;
import lip6.pastis.cache.BlockCache;
import lip6.pastis.cache.CacheEntry;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.Trace;
import lip6.util.LRUList;
import lip6.util.StatisticsPrinter;
import lip6.util.pastry.LocalNode;

/** Stores inodes, data blocks and indirect blocks in the network,
    keeping local caches of them and a buffer of pending file updates. */

public final class BlockSpread implements StatisticsPrinter {
  /** Possible consistency models */
  public static final int CLOSE_TO_OPEN = 0;
  /**
   * The constructor turns each model into the store fetch mode used for READ: CLOSE_TO_OPEN
   * becomes LATEST, READ_YOUR_WRITES becomes LATER and SERIALIZED_UPDATES becomes LOCK.
   */
  public static final int READ_YOUR_WRITES = 1;
  public static final int SERIALIZED_UPDATES = 2;

  private static final boolean LOCKING_ENABLED = true;

  /** Possible modes for getInode() */
  public final static int OPENED = -4;
  /**
   * getInode resolves the negative modes itself before calling the store, while LATER, LATEST and
   * LOCK are passed to inodeStore.get unchanged.
   */
  public final static int READ = -3;
  public final static int WRITE = -2;
  public final static int CACHED = -1;

  public final static int LATER = 1;
  public final static int LATEST = 2;
  public final static int LOCK = 3;

  /**
   * Indexed by mode + 4, so slot 4 ("?") stands for the value 0, which is no get mode; OPEN_READ
   * and OPEN_WRITE are the names logged for READ and WRITE.
   */
  private final static String[] GET_MODE = { "OPENED", "OPEN_READ",
                                            "OPEN_WRITE", "CACHED",
                                            "?", "LATER", "LATEST" , "LOCK"};

  /** Possible replication modes for putInode() */
  public final static int REGULAR = 0;
  /**
   * flush stores its trailing file inode with RELEASE, but putInode turns any mode into REGULAR
   * for an inode type that is not write-shared.
   */
  public final static int RELEASE = 1;

  /**
   * A flag bit OR-ed onto a put mode that also places the inode in the update buffer; it lies
   * above the plain modes so putInode and toPutMode can strip it with & ~TO_BUFFER, e.g. RELEASE |
   * TO_BUFFER is 4097.
   */
  public final static int TO_BUFFER = 4096; /* 2^12 */
  private final static String[] PUT_MODE = { "REGULAR", "RELEASE" };

  /* max number of puts issued at once */
  private final static int maxputs = 16;

  /**
   * Size in bytes of one file data block; byte offset o lies in block o / 8192, so offset 20000 is
   * in block 2.
   */
  private final static int blocksize = 8192;

  /**
   * Block numbers 0..135 are direct, 136..271 go through the single iblock and 272..18767 (271 +
   * 136×136) through the iiblock, each of whose 136 iblocks covers 136 consecutive numbers.
   */
  private final static int directbidend = 133 + 2; // direct block ids
  private final static int ibidbegin = directbidend + 1;
  private final static int ibidend = directbidend + 136;
  private final static int iibidbegin = ibidend + 1;
  /**
   * sortBlocks puts numbers above this bound in its fourth list, and getBlocks requests nothing
   * for them.
   */
  private final static int iibidend = ibidend + 136 * 136;

  private final static PastisConfiguration configuration
    = PastisConfiguration.getInstance();

  private BlockStore inodeStore;
  private BlockStore blockStore;
  private BlockCache inodeCache;
  private BlockCache blockCache;
  /**
   * Keeps the last stamp seen for each type 0 inode, filled by both getInode and putInode, so a
   * LATER fetch can still send a stamp after the inode has left inodeCache.
   */
  private LRUList<BlockId, BlockStamp> stampCache;
  /**
   * getBlock checks this buffer before blockCache, and getInode checks it for OPENED, READ and
   * WRITE.
   */
  private UpdateBuffer updateBuffer;
  /**
   * Cache lifetime per inode type, in the units of LocalNode.currentTimeMillis: index 0 from the
   * file timeout, 1 from the directory timeout, 2 never; a negative value turns expiry off in
   * isEligible.
   */
  private long[] expirationDelay;
  /**
   * Chosen once from the default file consistency model and used in place of READ when getInode
   * calls the store.
   */
  private int fileOpenMode;

  private final static boolean enabled = true;

  private static void log(String s) {
    Trace.i(16, "BlockSpread." + s);
  }

  /**
   * Takes separate stores and caches for inodes and for other blocks; an unknown consistency model
   * fails construction with a RuntimeException.
   */
  public BlockSpread(BlockStore inodeStore,
                     BlockStore blockStore,
                     BlockCache inodeCache,
                     BlockCache blockCache) {

    log("BlockSpread:");

    this.inodeStore = inodeStore;
    this.blockStore = blockStore;
    this.inodeCache = inodeCache;
    this.blockCache = blockCache;

    stampCache = new LRUList
                      (configuration.stampCacheSize, LocalNode.getClock());
    updateBuffer = new UpdateBuffer();

    expirationDelay = new long[3];
    expirationDelay[0]
      = configuration.fileInodeCacheTimeout;
    expirationDelay[1]
      = configuration.directoryInodeCacheTimeout;
    expirationDelay[2]
      = -1;                     // infinite

    // This value becomes the store fetch mode for READ.
    if (configuration.defaultFileConsistencyModel == CLOSE_TO_OPEN)
      fileOpenMode = LATEST;
    else if (configuration.defaultFileConsistencyModel == READ_YOUR_WRITES)
      fileOpenMode = LATER;
    else if (configuration.defaultFileConsistencyModel
             == SERIALIZED_UPDATES)
      fileOpenMode = LOCK;
    else
      throw new RuntimeException
        ("unknown consistency model "
         + configuration.defaultFileConsistencyModel);
  }

  /**
   * Looks for the inode in the update buffer (OPENED, READ and WRITE only), then in inodeCache if
   * isEligible accepts the entry, then in inodeStore. OPENED never reaches the network: if the
   * buffer has no copy, the caller gets BlockNotFoundException.
   */
  public void getInode(BlockId bid, Callback callback, boolean reloadlock,
                       int mode) {

    log("getInode: id=" + bid + ", name=" + Inode.getInodeDebugName(bid)
        + ", mode=" + toGetMode(mode));

    if (mode == OPENED || mode == READ || mode == WRITE) {

      // A buffered inode is a pending write, so it takes precedence over any cached or stored
      // copy.
      Inode inode = (Inode) updateBuffer.get(bid);

      if (inode != null) {
        log("getInode: " + inode + " found in file update buffer");
        callback.receiveResult(inode);
        return;
      }

      if (inode == null && mode == OPENED) {
        log("getInode: not found in file update buffer");
        callback.receiveException(new BlockNotFoundException());
        return;
      }
    }

    CacheEntry cached = inodeCache.lookupEntry(bid);

    if (cached != null && isEligible(cached, mode)) {
      callback.receiveResult(cached.getBlock());
      return;
    }

    // Completion for the network fetch: a null inode means the store found nothing, and a found
    // inode gets its stamp updated and is cached before the caller sees it.
    Callback getInodeCallback = new Callback() {

        public void receiveResult(Object o) {
          Inode inode = (Inode) o;
          if (inode == null) {
            log("getInode: not found in DHT");
            callback.receiveException(new BlockNotFoundException());
            return;
          }
          inode.getStamp().update();
          log("getInode: found in DHT, blockid " + inode.getBlockId());
          inodeCache.insert(inode);
          // Only type 0 inodes feed stampCache, the same rule as in putInode.
          if (inode.getType() == 0)
            stampCache.insert(inode.getBlockId(), inode.getStamp());
          callback.receiveResult(inode);
        }

        // When a cached copy existed, a failed fetch returns it, even a copy that isEligible
        // rejected or that had expired.
        public void receiveException(Exception e) {
          if (cached != null) {
            log("getInode: stamps are equal, returning cached inode");
            callback.receiveResult(cached.getBlock());
          }
          else
            callback.receiveException(e);
        }
      };

    int oMode;
    BlockStamp stamp;

    // READ follows the configured consistency model, WRITE and CACHED always fetch as LATEST,
    // and other modes go to the store unchanged.
    if (mode == READ) {
      oMode = fileOpenMode;
    } else if (mode == WRITE || mode == CACHED) {
      oMode = LATEST;
    } else
      oMode = mode;

    // Stamp sent to the store: the cached inode's stamp, or for LATER the one kept in stampCache,
    // else none.
    if (cached != null)
      stamp = ((Inode) cached.getBlock()).getStamp();
    else if (mode == LATER)
      stamp = stampCache.lookup(bid);
    else
      stamp = null;

    // The test uses the caller's mode, not oMode, so a READ mapped to LATER keeps its stamp only
    // when useInodeCacheForFetch is set.
    if (mode != LATER && !configuration.useInodeCacheForFetch)
      stamp = null;

    log("getInode: accessing network, cached=" + cached);
    inodeStore.get(bid, oMode, stamp, getInodeCallback);
  }

  /**
   * Decides whether a cached inode may be returned without asking the store. An expired entry is
   * always rejected. Otherwise CACHED accepts any entry, type 0 accepts any mode but LOCK, and a
   * type that is not write-shared accepts every mode. Example: a type 1 inode asked for with
   * LATEST is rejected when writeShareDirectories is true.
   */
  private boolean isEligible(CacheEntry cached, int mode) {
    log("isEligible: inode=" + cached + ", mode=" + toGetMode(mode));

    int type = ((Inode) cached.getBlock()).getType();
    // The inode type indexes expirationDelay directly, so it has to be 0, 1 or 2.
    long delay = expirationDelay[type];

    // Example: an entry inserted at 1000 with delay 500 is stale from 1501 on; delay -1 never
    // expires.
    if (delay >= 0 && cached.getInsertTime()+delay <
        LocalNode.currentTimeMillis()) {
      log("isEligible: inode has expired");
      return false;
    }

    if (mode == CACHED) {
      log("isEligible: true");
      return true;
    }

    if (type == 0 && mode != LOCK) {
      log("isEligible: true");
      return true;
    }

    if ( (type == 0 && !configuration.writeShareFiles) ||
         (type == 1 && !configuration.writeShareDirectories) ) {
      log("isEligible: true");
      return true;
    }

    log("isEligible: false");
    return false;
  }

  /**
   * Updates the stamp and caches the inode before the store call, so inodeCache holds the new
   * version before the store answers. With TO_BUFFER the inode is also kept in the update buffer.
   */
  public void putInode(Inode inode, Callback callback, int mode) {
    log("putInode: inode=" + inode + ", mode=" + toPutMode(mode));

    inode.getStamp().update();
    inodeCache.insert(inode);

    if (inode.getType() == 0)
      stampCache.insert(inode.getBlockId(), inode.getStamp());

    if ((mode & TO_BUFFER) != 0) {
      log("putInode: storing inode in file update buffer");
      // The inode is kept under a Handle built from its own block id; the bit is then cleared so
      // that only a plain mode reaches the store.
      updateBuffer.putClean(new Handle(inode.getBlockId()), inode);
      mode &= ~TO_BUFFER;
    }

    int type = inode.getType();

    // For these types RELEASE is replaced by REGULAR, so flush's RELEASE reaches the store only
    // for a write-shared type.
    if ((type == 0 && !configuration.writeShareFiles) ||
        (type == 1 && !configuration.writeShareDirectories)) {
      mode = REGULAR;
    }

    log("putInode: accessing network");
    inodeStore.put(inode, mode, callback);
  }

  /**
   * Looks in the update buffer, then blockCache, then blockStore with mode 0 and no stamp; only
   * blocks that come back from the store are added to blockCache.
   */
  private void getBlock(BlockId bid, Callback callback) {
    log("getBlock: " + bid);

    Block block = updateBuffer.get(bid);

    if (block != null) {
      log("getBlock: " + block + " found in file update buffer!!");
      callback.receiveResult(block);
      return;
    }

    block = blockCache.lookup(bid);
    if (block != null) {
      log("getBlock: " + block + " found in block cache");
      callback.receiveResult(block);
      return;
    }

    Callback cont = new Callback() {
        public void receiveResult(Object o) {
          blockCache.insert((Block) o);
          callback.receiveResult(o);
        }

        public void receiveException(Exception e) {
          callback.receiveException(e);
        }
      };

    log("getBlock: accessing network");
    blockStore.get(bid, 0, null, cont);
  }

  /**
   * The block is cached before the store call, so getBlock can serve it from blockCache while the
   * put is still in flight.
   */
  private void putBlock(Block block, Callback callback) {
    log("putBlock: " + block);

    blockCache.insert(block);

    log("puttBlock: accessing network");
    blockStore.put(block, REGULAR, callback);
  }

  private static boolean isDBlock(NumberedBlock block) {
    return block.blocknum() <= directbidend;
  }

  private static boolean isIBlock(NumberedBlock block) {
    return block.blocknum() >= ibidbegin && block.blocknum() <= ibidend;
  }

  private static boolean isIIBlock(NumberedBlock block) {
    return block.blocknum() >= iibidbegin && block.blocknum() <= iibidend;
  }

  /**
   * Gives the iblock slot inside the iiblock for a double-indirect block number, (n - 272) / 136:
   * numbers 272 and 407 give 0, and 408 gives 1.
   */
  private static int ibindex(int bidnum) {
    return (bidnum-iibidbegin)/136;
  }

  /**
   * True when all of block blocknum's bytes lie inside the write range. Example: offset 100, size
   * 20000 covers bytes 100..20099; block 1 (8192..16383) is full, blocks 0 and 2 are not.
   */
  private static boolean isfullblock(int blocknum, DataBlock block) {
    int begin = block.getOffset();
    int end = begin+block.getSize()-1;
    return blocknum*blocksize >= begin
           && end >= blocknum*blocksize + blocksize - 1;
  }

  /**
   * Splits the NumberedBlocks into four new lists: direct, single-indirect, double-indirect and
   * beyond; the input list is only read, and each new list keeps the input order.
   */
  private List[] sortBlocks(List blocks) {
    ListIterator it = blocks.listIterator();
    List[] lists = new List[4];

    for (int i=0; i<4; i++)
      lists[i] = new LinkedList();

    while (it.hasNext()) {
      NumberedBlock block = (NumberedBlock) it.next();

      if (isDBlock(block))
        lists[0].add(block);
      else if (isIBlock(block))
        lists[1].add(block);
      else if (isIIBlock(block))
        lists[2].add(block);
      else
        lists[3].add(block);
    }
    return lists;
  }

  /**
   * Sends exactly one reply per block number in [begin, end], the fetched block or null for a
   * number with no id; the callers count these replies to know when every block has arrived.
   */
  private void getDBlocks(BlockIdList bids, int begin, int end,
                           Callback callback) {

    log("getDblocks: getting blocks (" + begin + "," + end + ")");

    for (int blocknum = begin; blocknum<=end; blocknum++)
      if (bids.getDataBid(blocknum) != null)
        getBlock(bids.getDataBid(blocknum), callback);
      else
        callback.receiveResult(null);
  }

  /**
   * A missing iblock still gives one null per number, so the caller's count still completes;
   * otherwise the iblock is fetched and its id list is resolved by getDBlocks.
   */
  private void getIBlocks(BlockId bid, int begin, int end, Callback callback) {
    log("getIBlocks: getting blocks (" + begin + "," + end + ")");

    if (bid == null)
      // missing iblock replaced by null blocks
      for (int i=begin; i<=end; i++)
        callback.receiveResult(null);
    else
      getBlock(bid, new Callback() {
        public void receiveResult(Object o) {
          IndirectBlock iblock = (IndirectBlock) o;

          getDBlocks(iblock.getBlockIds(), begin, end, callback);
        }

        public void receiveException(Exception e) {
          callback.receiveException(e);
        }
      });
  }

  private void getIIBlocks(BlockId bid, int begin, int end, Callback callback) {
    log("getIIBlocks: getting blocks (" + begin + "," + end + ")");

    if (bid == null)
      // missing iiblock replaced by null blocks
      for (int i=begin; i<=end; i++)
        callback.receiveResult(null);
    else
      getBlock(bid, new Callback() {
        public void receiveResult(Object o) {
          BlockIdList ibids = ((IndirectBlock) o).getBlockIds();
          int blocknum = begin;

          // one iblock per range of 136 blocks
          while (blocknum <= end) {
            int index = ibindex(blocknum);
            // Splits the range into runs that stay within one iblock: 400..420 gives run 400..407
            // for index 0 (272 + 136 - 1 = 407), then run 408..420 for index 1.
            int last = min(end, iibidbegin + (index + 1) * 136 - 1);

            getIBlocks(ibids.getDataBid(index), blocknum, last, callback);
            blocknum = last + 1;
          }
        }

        public void receiveException(Exception e) {
          callback.receiveException(e);
        }
      });
  }

  /**
   * Cuts [begin, end] to each of the three ranges and fetches each part that is not empty, so each
   * number up to 18767 gives one reply. Example: 130..140 asks the direct ids for 130..135 and the
   * iblock for 136..140. Replies come in any order, some before this method returns.
   */
  private void getBlocks(IndirectBlockStore inode, int begin, int end,
                          Callback callback) {

    if (begin <= directbidend)
      getDBlocks(inode.getDBids(), begin, min(end, directbidend), callback);

    if (begin <= ibidend && end >= ibidbegin)
      getIBlocks(inode.getIBids(), max(ibidbegin, begin),
                 min(ibidend, end), callback);

    if (begin <= iibidend && end >= iibidbegin)
      getIIBlocks(inode.getIIBids(), max(iibidbegin, begin),
                  min(iibidend, end), callback);
  }

  /**
   * Stores the blocks and, when parentbids is non-null, records each block's id under its block
   * number. The list is consumed. Without putInDHT each block goes to the update buffer and is
   * acknowledged at once. With putInDHT at most 16 puts start here, and each completion starts the
   * next block left in the list; the callback gets TRUE after n completions.
   */
  private void putDBlocks(Handle handle, BlockIdList parentbids, List blist,
                          boolean putInDHT, Callback callback) {
    ListIterator it = blist.listIterator();
    int n = blist.size(), nputs = 0;

    Callback putCallback = new Callback() {
        private int count = 0;

        public void receiveResult(Object o) {
          log("putDBlocks: count=" + count + ", n=" + n + ", received "
            + ((o instanceof Block) ? ((Block) o).getBlockId() : o));

          // put the blocks left over after the first maxputs ones
          if (putInDHT && !blist.isEmpty()) {
            // Does the same bookkeeping as the loop below for blocks beyond the first batch;
            // passing this keeps the chain of puts going.
            Block next = (Block) blist.remove(0);
            if (parentbids != null)
              parentbids.setDataBid(((NumberedBlock) next).blocknum(),
                ((NumberedBlock) next).getBlockId());
            putBlock(next, this);
          }

          // Counts completions, not starts, so the outer callback fires once, on the nth reply.
          if (++count < n)
            return;

          callback.receiveResult(new Boolean(true));
        }

        public void receiveException(Exception e) {
          callback.receiveException(e);
        }
      };

    while(it.hasNext()) {
      Block block = (Block) it.next();
      // The block must leave the list before it is handled, because completions take their next
      // block from the head of this same list and would otherwise store it twice.
      it.remove();
      if (parentbids != null)
        log("putDBlocks: put block with id=" + block.getBlockId());
      if (parentbids != null)
        parentbids.setDataBid(((NumberedBlock) block).blocknum(),
          ((NumberedBlock) block).getBlockId());

      // In buffer mode each block is acknowledged synchronously and the loop never breaks, so the
      // count reaches n inside this loop.
      if (!putInDHT) {
        updateBuffer.put(handle, block);
        putCallback.receiveResult(block);
      } else
        putBlock(block, putCallback);

      // Stop after the 16th put; the rest stay in blist for the completion handler.
      if (putInDHT && ++nputs == maxputs)
        break;
    }
  }

  /**
   * Starts from the existing iblock fetched by id, or from an empty level-1 id list based at begin
   * when there is none. PutIBlocksCont does the rest, and the callback ends with the new
   * IndirectBlock.
   */
  private void putIBlocks(Handle handle, BlockId bid, List blist,
                          int begin, boolean putInDHT, Callback callback) {
    PutIBlocksCont cont = new PutIBlocksCont();
    PutIBlocksCtx ctx = new PutIBlocksCtx();

    log("putIBlocks: base=" + begin);

    ctx.blist = blist;
    ctx.callback = callback;
    ctx.handle = handle;
    ctx.stable = putInDHT;
    cont.setContext(ctx);

    if (bid == null) {
      BlockIdList bids = new BlockIdList(1, begin);
      cont.receiveResult(new IndirectBlock(bids));
    } else
      getBlock(bid, cont);
  }

  /**
   * Same as putIIBlocks' single-level counterpart, but for the top level: an existing iiblock is
   * fetched, or an empty level-2 id list based at 0 is used.
   */
  private void putIIBlocks(Handle handle, BlockId bid, List blist,
                           boolean putInDHT, Callback callback) {
    PutIIBlocksCont cont = new PutIIBlocksCont();
    PutIIBlocksCtx ctx = new PutIIBlocksCtx();

    log("putIIBlocks: ");

    ctx.blist = blist;
    ctx.callback = callback;
    ctx.handle = handle;
    ctx.stable = putInDHT;
    cont.setContext(ctx);

    if (bid == null) {
      BlockIdList bids = new BlockIdList(2, 0);
      cont.receiveResult(new IndirectBlock(bids));
    } else
      getBlock(bid, cont);
  }

  /**
   * State for one putIBlocks call; stable carries putInDHT and decides between the update buffer
   * and the store.
   */
  private class PutIBlocksCtx {
    List blist;
    Callback callback;
    Handle handle;
    boolean stable;
  }

  /** Puts the data blocks below an iblock, then the updated iblock */
  private class PutIBlocksCont implements Callback {
    private PutIBlocksCtx ctx;

    public void setContext(PutIBlocksCtx ctx) {
      this.ctx = ctx;
    }

    /**
     * putDBlocks writes the data blocks' ids into bids, so the iblock is built from that list only
     * after every data block has reported.
     */
    public void receiveResult(Object o) {
      final BlockIdList bids = ((IndirectBlock) o).getBlockIds();

      putDBlocks(ctx.handle, bids, ctx.blist, ctx.stable, new Callback() {
          public void receiveResult(Object result) {
            final IndirectBlock iblock = new IndirectBlock(bids);

            // When not stable, the iblock joins the same buffer entry as its data blocks, and
            // flush later stores it with them.
            if (!ctx.stable) {
              updateBuffer.put(ctx.handle, iblock);
              ctx.callback.receiveResult(iblock);
              return;
            }

            putBlock(iblock, new Callback() {
                public void receiveResult(Object stored) {
                  ctx.callback.receiveResult(iblock);
                }

                public void receiveException(Exception e) {
                  ctx.callback.receiveException(e);
                }
              });
          }

          public void receiveException(Exception e) {
            ctx.callback.receiveException(e);
          }
        });
    }

    public void receiveException(Exception e) {
      ctx.callback.receiveException(e);
    }
  }

  private class PutIIBlocksCtx {
    List blist;
    Callback callback;
    Handle handle;
    boolean stable;
  }

  /** Puts the iblocks below an iiblock, then the updated iiblock */
  private class PutIIBlocksCont implements Callback {
    private PutIIBlocksCtx ctx;

    public void setContext(PutIIBlocksCtx ctx) {
      this.ctx = ctx;
    }

    /**
     * Groups the blocks by ibindex so each affected iblock is rewritten once; groups has 136
     * slots, since ibindex(18767) is 135.
     */
    public void receiveResult(Object o) {
      final BlockIdList bids = ((IndirectBlock) o).getBlockIds();
      List[] groups = new List[ibindex(iibidend) + 1];
      int count = 0;

      // group the blocks by the iblock they belong to
      ListIterator it = ctx.blist.listIterator();
      while (it.hasNext()) {
        NumberedBlock block = (NumberedBlock) it.next();
        int index = ibindex(block.blocknum());

        if (groups[index] == null) {
          groups[index] = new LinkedList();
          count++;
        }
        groups[index].add(block);
      }

      // A one-element array so the anonymous callbacks can count down the iblocks still
      // outstanding; the iiblock is built only after the last one reports.
      final int[] pending = { count };

      for (int index = 0; index < groups.length; index++) {
        if (groups[index] == null)
          continue;

        final int ibnum = index;
        // Each iblock's id list is based at the first block number it covers, 272 + index × 136;
        // the groups start in slot order but may finish in any order.
        putIBlocks(ctx.handle, bids.getDataBid(index), groups[index],
                   iibidbegin + index * 136, ctx.stable, new Callback() {
            public void receiveResult(Object result) {
              // The rewritten iblock's id goes into this group's slot before the countdown.
              bids.setDataBid(ibnum, ((IndirectBlock) result).getBlockId());

              if (--pending[0] > 0)
                return;

              storeIIBlock(new IndirectBlock(bids));
            }

            public void receiveException(Exception e) {
              ctx.callback.receiveException(e);
            }
          });
      }
    }

    /**
     * Buffers the iiblock when not stable and stores it otherwise; either way it reports the
     * IndirectBlock itself, so putBlocks can read its level.
     */
    private void storeIIBlock(final IndirectBlock iiblock) {
      if (!ctx.stable) {
        updateBuffer.put(ctx.handle, iiblock);
        ctx.callback.receiveResult(iiblock);
        return;
      }

      putBlock(iiblock, new Callback() {
          public void receiveResult(Object stored) {
            ctx.callback.receiveResult(iiblock);
          }

          public void receiveException(Exception e) {
            ctx.callback.receiveException(e);
          }
        });
    }

    public void receiveException(Exception e) {
      ctx.callback.receiveException(e);
    }
  }

  private static int max(int a, int b) {
    return (a > b) ? a : b;
  }

  private static int min(int a, int b) {
    return (a < b) ? a : b;
  }

  /**
   * Fetches the blocks that the byte range of block touches and passes the non-null ones to the
   * caller, in arrival order. With exceptfully only a partly covered first or last block is
   * fetched. Example: offset 100, size 20000 spans blocks 0..2; with exceptfully blocks 0 and 2
   * are fetched, without it all three.
   */
  public void retrieveBlocks(FileInode inode , DataBlock block,
                             final boolean exceptfully, Callback callback) {

    int begin = block.getOffset();
    int end = begin + block.getSize() - 1;
    final List data = new LinkedList();
    int fstblock, lstblock, nblocks;
    Callback cont;

    log("retrieveBlocks: interval (" + begin + "," + end + ")" +
          (exceptfully ? ", fullblocks only" : ""));

    // Rounds each end down to its block number: begin 100 gives 0, end 20099 gives 2.
    fstblock = (begin - begin%blocksize) / blocksize;
    lstblock = (end - end%blocksize) / blocksize;

    // adjusting callback execution for the number of (full)blocks to
    // be retrieved

    if (exceptfully) {
      nblocks = 0;

      if (!isfullblock(fstblock, block))
        nblocks++;
      // Checked only when it differs from the first block, so a range inside a single block is
      // counted once.
      if (lstblock != fstblock && !isfullblock(lstblock, block))
        nblocks++;

      // Both ends are fully covered, so nothing needs merging and the empty list is returned at
      // once.
      if (nblocks == 0) {
        log("retrieveBlocks: no blocks to be retrieved");
        callback.receiveResult(data);
        return;
      }
      log("retrieveBlocks: getting " + nblocks +  " blocks");
    } else {
      nblocks = (lstblock-fstblock) + 1;
      log("retrieveBlocks: getting blocks (" + fstblock + ","
        + lstblock + ")");
    }

    // Must equal the replies getBlocks will send, one per requested block number, since the caller
    // is answered when this count is reached.
    final int blocks_total = nblocks;

    cont = new Callback() {
      private int blocks_received=0;

      public void receiveResult(Object o) {
        blocks_received++;

        /* null is returned for missing data blocks */
        if (o != null)
          data.add(o);

        if (blocks_received >= blocks_total)
          callback.receiveResult(data);
      }

      public void receiveException(Exception e) {
          callback.receiveException(e);
      }
    };

    if (exceptfully) {
      if (!isfullblock(fstblock, block))
        getBlocks(inode, fstblock, fstblock, cont);

      if (lstblock != fstblock && ! isfullblock(lstblock, block))
        getBlocks(inode, lstblock, lstblock, cont);
    } else
      getBlocks(inode, fstblock, lstblock, cont);
  }

  /**
   * Matches when offset and the FileData's start fall in the same 8192-byte block: offset 9000
   * matches a block starting at 8192 but not one at 0.
   */
  private static FileData offsetinblock(int offset, FileData block) {
    return (offset/blocksize == block.getDataBlock().getOffset()/blocksize)
            ? block : null;
  }

  /**
   * Returns the first FileData whose block contains offset, or null; the loop body is empty
   * because the assignment in the condition does the work.
   */
  private FileData findBlock(List blocks, int offset) {
    ListIterator it = blocks.listIterator();
    FileData match = null;

    while(it.hasNext() &&
          (match = offsetinblock(offset, (FileData) it.next())) == null)
      ;

    return match;
  }

  /**
   * Cuts the range of block at 8192-byte boundaries, lays each piece over a copy of the fetched
   * block for that position (or over zeros if none was fetched), and makes a new block-aligned
   * FileData only when the result differs. The returned list holds just the changed blocks, in
   * increasing offset order.
   */
  public List updateBlocks(List blockList, DataBlock block) {
    List data = new LinkedList();
    int begin = block.getOffset();
    int end = begin + block.getSize() - 1;
    int offset = 0;

    log("updateBlocks: interval (" + begin + "," + end + ")");

    while (begin <= end) {
      byte[] buffer = new byte[blocksize];
      FileData match = null;
      DataBlock matchingBlock;
      int size;

      // Example: offset 8000, size 500 gives piece 8000..8191 (192 bytes) at buffer position 8000,
      // then 8192..8499 (308 bytes) at position 0 of the next block.
      if (begin%blocksize !=0) {
        size = blocksize - begin%blocksize;
        if (begin+size-1 > end)
          size = end-begin + 1;
      } else if ((size=end-begin+1) > blocksize)
        size = blocksize;

      // A full 8192 bytes are copied from the existing block, so its data array has to hold a
      // whole block.
      if ((match=findBlock(blockList, begin)) != null)
        System.arraycopy(match.getDataBlock().getData(), 0, buffer, 0,
                         blocksize);

      log("updateBlocks: copying range ("
          + begin + "," + (begin+size-1) + ")");
      // offset is the read position in the write's own data and begin the file position; both
      // advance by size after each piece.
      System.arraycopy(block.getData(), offset, buffer, begin%blocksize, size);

      // Blocks whose bytes did not change are left out, so rewriting identical data yields nothing
      // to store.
      if (match == null || !Arrays.equals(buffer, match.getDataBlock().getData())) {
        int blockBegin = begin - begin%blocksize;

        matchingBlock = new DataBlock(blockBegin, buffer);
        FileData fileData = new FileData(matchingBlock);
        log("updateBlocks: created block at offset " + matchingBlock.getOffset() +
                " with blockid "+ fileData.getBlockId().toString());
        data.add(fileData);
      }
      begin += size;
      offset += size;
    }
    return data;
  }

  /**
   * Sorts the numbered blocks by range: direct ones go into the inode's direct id list, the others
   * rebuild its iblock and iiblock. The callback gets TRUE once each non-empty group has replied
   * once. An empty list answers at once.
   */
  public void putBlocks(Handle handle, IndirectBlockStore inode,
                        List blist, boolean putInDHT,
                        Callback callback) {
    boolean dblocks = false, iblocks = false, iiblocks = false;

    int nputs = 0, size = blist.size();
    ListIterator it = blist.listIterator();
    Callback cont;

    log("putBlocks: putting " + size + " block(s)");

    if (size == 0) {
        callback.receiveResult(new Boolean(true));
        return;
    }

    List[] lists = sortBlocks(blist);
    if (lists[0].size() != 0)
      dblocks = true;
    if (lists[1].size() != 0)
      iblocks = true;
    if (lists[2].size() != 0)
      iiblocks = true;

    if (dblocks)
      nputs++;
    if (iblocks)
      nputs++;
    if (iiblocks)
      nputs++;

    final int total = nputs;

    cont = new Callback() {
      private int received;

      public void receiveResult(Object o) {
        // putDBlocks replies with a Boolean, so only the iblock and iiblock paths update an inode
        // pointer below, chosen by the block's level; the inode object changes only in memory, and
        // putBlocks does not store it.
        received++;

        // the iblock or iiblock built for the inode reports itself
        if (o instanceof IndirectBlock && ((IndirectBlock) o).getBlockIds().getLevel() == 1)
          inode.setIBids(((IndirectBlock) o).getBlockId());
        else if (o instanceof IndirectBlock)
          inode.setIIBids(((IndirectBlock) o).getBlockId());

        if (enabled)
          log("putBlocks: received " + received);
        if (received < total)
          return;

        callback.receiveResult(new Boolean(true));
      }

      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };

    if (dblocks)
      putDBlocks(handle, inode.getDBids(), lists[0], putInDHT, cont);

    if (iblocks)
      putIBlocks(handle, inode.getIBids(), lists[1], ibidbegin, putInDHT, cont);

    if (iiblocks)
      putIIBlocks(handle, inode.getIIBids(), lists[2], putInDHT, cont);
  }

  /**
   * For each fetched piece, copies its overlap with block's range into a fresh array at the
   * matching position, then gives the array to block; bytes that no piece covers stay zero.
   * Example: target 100..20099 and a piece at 16384..24575 copy 3716 bytes from piece index 0 to
   * array index 16284.
   */
  public static void mergeBlocks(List blocks, DataBlock block) {
    int begin, end;
    ListIterator it;
    byte data[];

    log("mergeBlocks: merging interval (" + block.getOffset() + ","
          + (block.getOffset()+block.getSize()-1) + ")");

    it = blocks.listIterator();
    data = new byte[block.getSize()];

    while(it.hasNext()) {
      DataBlock fetchedblock = ((FileData) it.next()).getDataBlock();

      begin = fetchedblock.getOffset();
      if (begin < block.getOffset())
        begin = block.getOffset();

      end = fetchedblock.getOffset()+fetchedblock.getSize()-1;
      if (end > block.getOffset()+block.getSize()-1)
        end = block.getOffset()+block.getSize()-1;

      log("mergeBlocks: copying range (" + begin + "," + end + ")");
      System.arraycopy(fetchedblock.getData(), begin -
                       fetchedblock.getOffset(), data, begin -
                       block.getOffset(),end - begin + 1);
    }
    block.putData(data);
  }

  public void putBuffer(Handle handle, Block block) {
    log("putBuffer: ");
    updateBuffer.put(handle, block);
  }

  /**
   * Pushes a handle's buffered blocks to the store and drops the buffer entry only after all of
   * them succeed, so on failure the entry stays. A FileInode at the tail is held back and stored
   * last with RELEASE; on success the caller receives null.
   */
  public void flush(Handle handle, Callback callback) {
    log("flush: handle "+ handle);
    LinkedList blocks = updateBuffer.getBlockList(handle);

    if (blocks == null) {
      log("flush: no blocks to be flushed");
      updateBuffer.remove(handle);
      callback.receiveResult(null);
      return;
    }

    log("flush: flushing " + blocks.size() + " blocks");
    // removeLast takes the inode out of the list that putDBlocks stores, so it is not stored
    // twice.
    final FileInode final_inode =
      (blocks.getLast() instanceof FileInode)
      ?(FileInode) blocks.removeLast() : null;

    Callback final_callback = new Callback() {
      public void receiveResult(Object o){
        updateBuffer.remove(handle);
        callback.receiveResult(null);
      }

      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };

    Callback setReleaseFlagCallback = new Callback() {
      public void receiveResult(Object o) {
        if (final_inode != null) {
          putInode(final_inode, final_callback, RELEASE);
        } else {
          final_callback.receiveResult(null);
        }
      }

      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };

    // With parentbids null, no id list is updated and nothing is cast to NumberedBlock, so
    // buffered iblocks and iiblocks go the same way as data blocks; an empty remainder skips
    // straight to the inode step.
    if (blocks.isEmpty())
      setReleaseFlagCallback.receiveResult(null);
    else
      putDBlocks(handle, null, blocks, true, setReleaseFlagCallback);
  }

  /**
   * Gathers directory blocks 0..nblocks-1 into one list and drops null replies for missing blocks;
   * a directory with no blocks answers with an empty list at once.
   */
  private void retrieveDirBlocks(DirInode inode, Callback callback) {
    int nblocks = inode.getNBlocks();
    final List data = new LinkedList();

    log("retrieveDirBlocks: inode=" + inode.getBlockId().toString());

    if (inode.getNBlocks() == 0) {
      callback.receiveResult(data);
      return;
    }

    Callback cont = new Callback() {
      private int received = 0;

      public void receiveResult(Object o) {
        received++;

        if (o != null)
          data.add(o);

        if (received >= nblocks)
          callback.receiveResult(data);
      }

      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };

    getBlocks(inode, 0, inode.getNBlocks() - 1, cont);
  }

  /**
   * Changes the in-memory directory blocks for one entry and returns the single block to store, or
   * null when nothing changes. A null block id in dEntry means removal. A name already present is
   * replaced or removed in place. A new name goes into the first block with a free slot, else into
   * a new block.
   */
  private Block insertDirEntry(DirInode inode, List blocks, DirEntry dEntry,
                               DirEntry old_dEntry) {
    ListIterator it = blocks.listIterator();

    log("insertDirEntry: name=" + dEntry.getName().toString());

    // replace or remove an existing entry
    while (it.hasNext()) {
      DirEntries entries = ((DirBlock) it.next()).getEntries();

      if (entries.getEntry(dEntry.getName()) != null) {
        // old_dEntry is null when the call comes through the shorter putDirEntry overload.
        if (dEntry.getBlockId() != null)
          entries.replaceEntry(dEntry, old_dEntry);
        else
          entries.removeEntry(dEntry.getName());
        return new DirBlock(entries);
      }
    }

    // Removing a name that no block holds changes nothing.
    if (dEntry.getBlockId() == null)
      return null;

    // add the entry to the first block with room for it
    it = blocks.listIterator();
    while (it.hasNext()) {
      DirEntries entries = ((DirBlock) it.next()).getEntries();

      if (entries.getFreeEntries() > 0) {
        entries.addEntry(dEntry);
        return new DirBlock(entries);
      }
    }

    // all blocks are full, allocate a new one
    DirEntries entries = new DirEntries(inode.getNBlocks());
    // The new block's number is the old count passed to DirEntries above; this change to the inode
    // is only in memory, since putDirEntry stores just the block.
    inode.setNBlocks(inode.getNBlocks() + 1);
    entries.addEntry(dEntry);
    return new DirBlock(entries);
  }

  public void putDirEntry(DirInode inode, DirEntry dEntry,
                          Callback callback)
  {
    putDirEntry(inode, dEntry, null, callback);
  }

  /**
   * Tries the inode's local entries first and needs no network if that works: replace by name when
   * old_dEntry is given, remove when dEntry has no block id, otherwise add if a slot is free. A
   * local add answers null, while a local replace or remove answers TRUE. Otherwise the directory
   * blocks are fetched and the one changed block is stored; the callback then gets FALSE if
   * nothing changed, or the store's reply.
   */
  public void putDirEntry(final DirInode inode, DirEntry dEntry,
                          DirEntry old_dEntry, Callback callback) {

    log("putDirEntry: name=" + dEntry.getName()
        + ", dirinode=" + inode.getBlockId()
        + ", entry blockid=" + dEntry.getBlockId());

    if (old_dEntry != null) {
      if (inode.replaceLocalEntry (dEntry.getName (), old_dEntry)) {
        callback.receiveResult (new Boolean (true));
        return;
      }
    } else if (dEntry.getBlockId () == null) {
      if (inode.removeLocalEntry (dEntry.getName ())) {
        callback.receiveResult (new Boolean (true));
        return;
      }
    } else if (inode.getFreeLocalEntries () > 0) {
      inode.setLocalEntry (dEntry);
      callback.receiveResult (null);
      return;
    }

    /* cannot handle entry in the local entries of inode */
    retrieveDirBlocks(inode, new Callback() {
        public void receiveResult(Object o) {
          Block block = insertDirEntry(inode, (List) o, dEntry, old_dEntry);

          if (block == null) {
            callback.receiveResult(new Boolean(false));
            return;
          }

          putBlock(block, callback);
        }

        public void receiveException(Exception e) {
          callback.receiveException(e);
        }
      });
  }

  /**
   * Looks in the local entries, then fetches every directory block and reports the first arriving
   * block that holds the name. found keeps later replies from answering again, and null is
   * reported only after all nblocks replies arrive with no match.
   */
  public void getDirEntry(DirInode inode, Name name, Callback callback) {
    log("getDirEntry: inode=" + inode + ", name=" + name);

    DirEntry entry = inode.getLocalEntry(name);

    if (entry != null) {
      callback.receiveResult(entry);
      return;
    }

    int nblocks = inode.getNBlocks();

    if (nblocks == 0) {
      callback.receiveResult(null);
      return;
    }

    Callback cont = new Callback() {
      private int received = 0;
      private boolean found = false;

      public void receiveResult(Object o) {
        received++;

        if (!found && o != null) {
          DirEntry match = ((DirBlock) o).getEntries().getEntry(name);
          if (match != null) {
            found = true;
            callback.receiveResult(match);
          }
        }

        if (received >= nblocks && !found)
          callback.receiveResult(null);
      }

      public void receiveException(Exception e) {
        callback.receiveException(e);
      }
    };

    getBlocks(inode, 0, inode.getNBlocks() - 1, cont);
  }

  /**
   * Lists the entries in local slots 0 to 9, then adds each directory block's entries as the block
   * arrives; the list is passed on once all nblocks replies are in, and missing blocks add
   * nothing.
   */
  public void getDirEntries(DirInode inode, Callback callback)
  {
    log("getDirEntries: inode=" + inode.getBlockId());

    List entries = new LinkedList();
    int nblocks = inode.getNBlocks();
    int nlocal = 10;

    for (int i=0; i<nlocal; i++) {
      DirEntry entry;

      if((entry = inode.getLocalEntry(i)) != null)
        entries.add(entry);
    }

    if(nblocks == 0) {
      callback.receiveResult (entries);
      return;
    }

    Callback cont = new Callback() {
      private int blocks_received = 0;

      public void receiveResult(Object o) {
        blocks_received++;

        if (o != null)
          entries.addAll(((DirBlock) o).getEntries().getEntryList());

        if (blocks_received >= nblocks)
          callback.receiveResult(entries);
      }

      public void receiveException(Exception ex){
        callback.receiveException(ex);
      }
    };

    getBlocks(inode, 0, inode.getNBlocks() - 1, cont);
  }

  public void printStats() {
    printStats(0);
  }

  /**
   * Prints the stats of both caches, the update buffer and the block store, in that order.
   */
  public void printStats(int level) {
    inodeCache.printStats(level);
    blockCache.printStats(level);
    updateBuffer.printStats(level);
    blockStore.printStats(level);
  }

  public void resetStats() {
    inodeCache.resetStats();
    blockCache.resetStats();
    updateBuffer.resetStats();
    blockStore.resetStats();
  }

  /**
   * OPENED is -4, so -OPENED + mode maps -4..3 to indexes 0..7 of GET_MODE; LATEST (2) gives index
   * 6.
   */
  private static String toGetMode(int mode){
    return GET_MODE[-OPENED + mode];
  }

  /**
   * Names the plain mode and appends the TO_BUFFER bit as a suffix, so 4096 | 1 prints as
   * RELEASE|TO_BUFFER.
   */
  private static String toPutMode(int mode){
    String str = "";

    if ((mode & TO_BUFFER) != 0) {
      str += "|TO_BUFFER";
      mode &= ~TO_BUFFER;
    }
    return PUT_MODE[mode] + str;
  }
}
