/*
 * Tests reading and writing file contents, whose blocks are 8192 bytes long, through both the
 * blocking ByteBuffer calls and the DataBlock calls that answer a SynchronousCallback. The data is
 * random but seeded by its length, so a given size gives the same bytes on every run. Most checks
 * read through a fresh node to prove that the bytes left the caches. The last test damages stored
 * files to see a failed fetch reported as an error code.
 */
package lip6.pastis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import lip6.pastis.block.BlockId;
import lip6.pastis.block.DataBlock;
import lip6.pastis.misc.SynchronousCallback;
import lip6.pastis.result.InvalidBlockSizeException;
import lip6.pastis.result.PastisException;
import lip6.pastis.result.ReadRes;

public class FileDataTest extends PastisTestCase {

  private static byte[] bytes (int n) {
    byte[] b = new byte[n];
    new Random(n).nextBytes(b);
    return b;
  }

  /**
   * Allocates size bytes but returns only the n bytes the read reports, so a read clipped at the
   * end of the file gives a shorter array.
   */
  private static byte[] read (PastisImpl p, Handle h, int offset, int size) throws PastisException {
    ByteBuffer bb = ByteBuffer.allocate(size);
    int n = (int)p.read(h, bb, offset);
    return Arrays.copyOf(bb.array(), n);
  }

  /**
   * Waits on the callback so that the write has finished, or failed, before the test goes on.
   */
  private void write (Handle h, DataBlock block, int mode) throws PastisException {
    SynchronousCallback cb = new SynchronousCallback();
    pastis.write(h, block, mode, null, cb);
    cb.waitResult();
  }

  @Test public void writeAndReadAcrossThreeBlocks () throws Exception {
    Handle f = create(root, "f");
    byte[] data = bytes(20000);
    // Bytes 100 to 20099 touch blocks 0, 1 and 2, and the size becomes 100 + 20000 = 20100.
    assertEquals(20000, pastis.write(f, ByteBuffer.wrap(data), 100));
    assertArrayEquals(data, read(pastis, f, 100, 20000));
    // Block 1 starts at file offset 8192, which is index 8192 - 100 = 8092 in data.
    assertArrayEquals(Arrays.copyOfRange(data, 8092, 8092 + 8192), read(pastis, f, 8192, 8192));
    assertEquals(20100, pastis.getattr(f, null).getAttributes().getSize());
  }

  @Test public void unstableWriteReachesTheStoreOnFsync () throws Exception {
    Handle f = create(root, "f");
    byte[] data = bytes(9000);
    // The test expects fsync to be what carries this UNSTABLE write to the store, where the fresh
    // node then reads it.
    write(f, new DataBlock(0, data), Pastis.UNSTABLE);
    pastis.fsync(f);
    assertArrayEquals(data, read(fresh(), f, 0, 9000));
  }

  @Test public void dataThroughTheIblockAndTheIiblock () throws Exception {
    Handle f = create(root, "f");
    byte[] a = bytes(10000), b = bytes(20000), c = bytes(300);
    // 1114112 is 136 blocks of 8192, so this 10000-byte write crosses that offset with 5000 bytes
    // on each side.
    pastis.write(f, ByteBuffer.wrap(a), 1114112 - 5000);
    // Starts 7000 bytes before 2228224 + 1114112 = 3342336 and runs 13000 bytes past it.
    write(f, new DataBlock(2228224 + 8192 * 136 - 7000, b), Pastis.STABLE);
    // Lands between the two offsets crossed above.
    pastis.write(f, ByteBuffer.wrap(c), 3000000);
    // The fresh node below sees only what has been stored by the time close returns.
    pastis.close(f);
    PastisImpl p = fresh();
    assertArrayEquals(a, read(p, f, 1114112 - 5000, 10000));
    assertArrayEquals(b, read(p, f, 2228224 + 8192 * 136 - 7000, 20000));
    assertArrayEquals(c, read(p, f, 3000000, 300));
  }

  @Test public void readsAreClippedToTheFileSize () throws Exception {
    Handle f = create(root, "f");
    byte[] data = bytes(20100);
    pastis.write(f, ByteBuffer.wrap(data), 0);
    // Of 500 bytes asked for at 20000, only the 100 before the end at 20100 come back; past the
    // end, nothing comes back.
    assertArrayEquals(Arrays.copyOfRange(data, 20000, 20100), read(pastis, f, 20000, 500));
    assertEquals(0, read(pastis, f, 30000, 500).length);
    SynchronousCallback cb = new SynchronousCallback();
    // A read starting exactly at the end gives an empty DataBlock rather than an error.
    pastis.read(f, 20100, 10, null, cb);
    assertEquals(0, ((ReadRes)cb.waitResult()).getDataBlock().getSize());
  }

  /**
   * The timeout fails the test if an fsync with nothing to store never returns.
   */
  @Test(timeout = 10000) public void fsyncReturnsWhenNoBlockChanged () throws Exception {
    Handle f = create(root, "f");
    byte[] data = bytes(10);
    pastis.write(f, ByteBuffer.wrap(data), 5);
    pastis.fsync(f);
    // Writes the same 10 bytes again, so the second fsync finds no changed block; the empty write
    // at 0 that follows changes nothing either.
    pastis.write(f, ByteBuffer.wrap(data), 5);
    pastis.fsync(f);
    pastis.write(f, ByteBuffer.allocate(0), 0);
    pastis.close(f);
    assertArrayEquals(data, read(fresh(), f, 5, 10));
  }

  @Test public void fileDataErrors () throws Exception {
    Handle d = pastis.mkdir(root, new Name("d"), null, null);
    Handle f = create(root, "f");
    // 21 is the code for file data calls made on a directory.
    assertCode(21, () -> read(pastis, d, 0, 10));
    assertCode(21, () -> pastis.write(d, ByteBuffer.allocate(10), 0));
    // A DataBlock of 1114113 bytes, one more than 136 blocks of 8192, is refused.
    assertThrows(InvalidBlockSizeException.class, () -> write(f, new DataBlock(0, new byte[1114113]), Pastis.STABLE));
    // open on an existing file returns 0, while a handle that no node here made gives a
    // PastisException.
    assertEquals(0, pastis.open(f, Pastis.O_RDONLY, null));
    assertThrows(PastisException.class, () -> pastis.open(new Handle(new BlockId(new byte[20])), Pastis.O_RDONLY, null));
    // a data block that can't be fetched fails the read
    List<String> before = Arrays.asList(store.list());
    pastis.write(f, ByteBuffer.wrap(bytes(100)), 0);
    pastis.close(f);
    // Files listed before the write are spared; only the new ones are cut to one byte, which a
    // fresh node can't read back, so the read fails with code 5.
    for (File b : store.listFiles())
      if (!before.contains(b.getName())) Files.write(b.toPath(), new byte[1]);
    assertCode(5, () -> read(fresh(), f, 0, 100));
  }
}
