/*
 * Tests how a node finds or makes the root directory through the handle file in the user's home,
 * how it fails when that file or a stored inode is damaged, and how attributes and statistics come
 * out. setUp has already made a root and written the handle file. Each test either reuses that
 * root through fresh() or deletes the file to force a new root. Damage is made directly in the
 * store folder or the handle file, then met by a fresh node whose caches hold nothing yet.
 */
package lip6.pastis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import lip6.pastis.block.BlockId;
import lip6.pastis.misc.SynchronousCallback;
import lip6.pastis.result.StaleHandleException;

import rice.p2p.past.LocalPast;

public class InitializeAttributesTest extends PastisTestCase {

  @Test public void initializeStoresTheRootAndASecondNodeReusesIt () throws Exception {
    // setUp's node wrote the handle file, and a second node takes the same root from it instead of
    // making one.
    assertTrue(HANDLE_FILE.isFile());
    PastisImpl second = fresh();
    assertEquals(root, second.getRootHandle());
    assertEquals(1, second.getattr(root, null).getAttributes().getType());
  }

  @Test public void initializeWithCallback () throws Exception {
    // With the file gone, p makes a root of its own, different from setUp's, and writes its handle
    // for the fresh node below.
    HANDLE_FILE.delete();
    PastisImpl p = new PastisImpl(new LocalPast(store));
    SynchronousCallback cb = new SynchronousCallback();
    p.initialize(cb);
    cb.waitResult();
    assertNotEquals(root, p.getRootHandle());
    assertEquals(1, fresh().getattr(p.getRootHandle(), null).getAttributes().getType());
  }

  @Test public void unwritableHandleFileIsAnIOError () throws Exception {
    HANDLE_FILE.delete();
    // A directory standing where the file should be makes the write fail. Both the blocking and
    // the callback forms report code 5, the callback form when waitResult is called.
    HANDLE_FILE.mkdir();
    assertCode(5, () -> new PastisImpl(new LocalPast(store)).initialize());
    SynchronousCallback cb = new SynchronousCallback();
    new PastisImpl(new LocalPast(store)).initialize(cb);
    assertCode(5, cb::waitResult);
  }

  @Test public void unreadableHandleFileIsAnIOErrorAndIsKept () throws Exception {
    // Keeps only the first 20 bytes of the stored handle.
    byte[] part = Arrays.copyOf(Files.readAllBytes(HANDLE_FILE.toPath()), 20);
    Files.write(HANDLE_FILE.toPath(), part);
    assertCode(5, this::fresh);
    // The failed node must leave the damaged file as it found it, not rewrite it.
    assertArrayEquals(part, Files.readAllBytes(HANDLE_FILE.toPath()));
  }

  @Test public void missingOrTamperedInodeIsAStaleHandle () throws Exception {
    assertThrows(StaleHandleException.class, () -> pastis.getattr(new Handle(new BlockId(new byte[20])), null));
    // the signature is stored last: change its last byte
    RandomAccessFile f = new RandomAccessFile(new File(store, root.toString()), "rw");
    // Flips the low bit of the last byte of root's inode file, which is named by the handle's
    // string form.
    f.seek(f.length() - 1);
    int b = f.read();
    f.seek(f.length() - 1);
    f.write(b ^ 1);
    f.close();
    // pastis could answer from its inode cache, so a fresh node is used, which must fetch and
    // check the damaged file.
    assertThrows(StaleHandleException.class, () -> fresh().getattr(root, null));
  }

  @Test public void setattrIsSeenByGetattrHereAndOnAFreshNode () throws Exception {
    // ctime is not in sa, so setattr must set it from the clock; it is checked against this time,
    // taken beforehand.
    long before = System.currentTimeMillis();
    SetAttributes sa = new SetAttributes();
    sa.getPermInfo().setMode(0640);
    sa.getPermInfo().getAuthinfo().setUid(7);
    sa.getPermInfo().getAuthinfo().setGid(8);
    sa.setSize(123);
    sa.setAtime(1000);
    sa.setMtime(2000);
    pastis.setattr(root, sa, null);
    // Checked both on the node that did the setattr and on a fresh one, so the cache and the store
    // must each hold the change.
    for (PastisImpl p : new PastisImpl[] { pastis, fresh() }) {
      Attributes a = p.getattr(root, null).getAttributes();
      assertEquals(0640, a.getPermInfo().getMode());
      assertEquals(7, a.getPermInfo().getAuthinfo().getUid());
      assertEquals(8, a.getPermInfo().getAuthinfo().getGid());
      assertEquals(123, a.getSize());
      assertEquals(1000, a.getAtime());
      assertEquals(2000, a.getMtime());
      assertTrue(a.getCtime() >= before);
      assertEquals(1, a.getType());
    }
  }

  @Test public void statisticsCountAndReset () throws Exception {
    assertEquals(8192, pastis.getStats().blockSize);
    PastisImpl p = fresh();
    // The first getattr misses the inode cache, fetches the inode from the store once and checks
    // it; the second hits the cache. Nothing was written, so signed and puts stay 0.
    p.getattr(root, null);
    p.getattr(root, null);
    String out = printed(p, -1);
    assertTrue(out, out.contains("SecurityController: signed=0, checked=1"));
    assertTrue(out, out.contains("Inode cache: hits=1, misses=1"));
    assertTrue(out, out.contains("Block cache: hits=0, misses=0"));
    assertTrue(out, out.contains("UpdateBuffer: puts=0, hits=0"));
    assertTrue(out, out.contains("PastBlockStore: gets=1, puts=0"));
    p.resetStats();
    out = printed(p, 1);
    // After resetStats no count may start with a nonzero digit, and level 1 indents each line by
    // two spaces.
    assertFalse(out, out.matches("(?s).*=[1-9].*"));
    assertTrue(out, out.startsWith("  SecurityController"));
  }

  /** What printStats() (level -1) or printStats(level) prints */
  private static String printed (PastisImpl p, int level) {
    // System.out is swapped for a buffer and restored in finally, so a print that throws can't
    // leave later output captured.
    PrintStream stdout = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bos, true));
    try {
      if (level < 0) p.printStats();
      else p.printStats(level);
    } finally {
      System.setOut(stdout);
    }
    return bos.toString();
  }
}
