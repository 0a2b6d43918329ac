/*
 * Adapts the Past DHT to BlockStore. put wraps the block in a serialized BlockContent keyed by the
 * block id, signing it if it is an inode. get looks up the id and deserializes the content, giving
 * null for an absent block or a badly signed inode. Past continuations are forwarded to the
 * caller's Callback, and gets and puts are counted.
 */
package lip6.pastis.past;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.PublicKey;

import lip6.pastis.Callback;
import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.Inode;
import lip6.pastis.sec.SecurityController;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;

/**
 * A block store over a Past DHT. Inodes are stored signed, and one whose signature fails the
 * check is not returned.
 */
public class PastBlockStore implements BlockStore {

  private final Past past;
  private final SecurityController securcont;
  private int gets;
  private int puts;

  public PastBlockStore (Past past, SecurityController securcont) {
    this.past = past;
    this.securcont = securcont;
  }

  public void get (BlockId bid, int mode, BlockStamp stamp, Callback callback) {
    gets++;
    // The 20 raw id bytes become the Past key, so a block is found under the same id it was put
    // with.
    past.lookup(new Id(bid.getRaw()), new Continuation() {
	public void receiveResult (Object o) {
	  Block block;
	  try {
	    // A null from Past, or an inode failing its signature check, gives a null block.
	    // Deserialization errors go to receiveException instead.
	    block = (o == null)? null : ((BlockContent)o).getBlock(securcont);
	  } catch (Exception e) {
	    callback.receiveException(e);
	    // Returning here keeps the callback from also receiving a result.
	    return;
	  }
	  callback.receiveResult(block);
	}
	public void receiveException (Exception e) { callback.receiveException(e); }
      });
  }

  public void put (Block block, int mode, Callback callback) {
    puts++;
    past.insert(new BlockContent(block, securcont), new Continuation() {
	// Answers with the block that was sent, not with what Past kept; when checkInsert keeps an
	// existing block, the caller still gets its own block with the same id.
	public void receiveResult (Object o) { callback.receiveResult(block); }
	public void receiveException (Exception e) { callback.receiveException(e); }
      });
  }

  public void printStats (int level) {
    System.out.println(" ".repeat(2 * level) + "PastBlockStore: gets=" + gets + ", puts=" + puts);
  }

  public void resetStats () {
    gets = 0;
    puts = 0;
  }

  /** A block as stored in Past: serialized, with the signature and key of its writer for an inode */
  private static class BlockContent implements PastContent {

    private final Id id;
    private final byte[] data;
    private final byte[] signature;
    private final PublicKey key;

    BlockContent (Block block, SecurityController securcont) {
      this.id = new Id(block.getBlockId().getRaw());
      // Serialized once here, so the signature covers exactly the bytes that get later
      // deserializes.
      this.data = Block.serialize(block);
      boolean inode = block instanceof Inode;
      // Only inodes are signed, with the key pair of this node's controller.
      this.signature = inode? securcont.sign(data) : null;
      this.key = inode? securcont.getPublicKey() : null;
    }

    public Id getId () { return id; }

    /** A new inode replaces the older copy; a block addressed by its content stays as stored */
    public PastContent checkInsert (Id id, PastContent existing) {
      // Past consults this when an id already has content. A signed inode replaces it, while
      // anything else keeps the existing content.
      return (existing == null || signature != null)? this : existing;
    }

    /** The block, or null for an inode whose signature fails the check */
    Block getBlock (SecurityController securcont) throws Exception {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
      Block block = (Block)ois.readObject();
      ois.close();
      // An inode with no signature, or one that fails the check, yields null, so readers see it as
      // missing rather than as an error.
      if (block instanceof Inode && (signature == null || !securcont.check(data, signature, key)))
        return null;
      return block;
    }
  }
}
