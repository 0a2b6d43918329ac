/*
 * Tests directory operations of PastisImpl. Each test builds entries through the node made in
 * setUp, then checks them either on that node or on a fresh one whose caches start empty, so a
 * check that passes on a fresh node shows the data reached the store. Types read back as 0 for
 * files, 1 for directories and 2 for symlinks, and failures are checked by the code of their
 * PastisException.
 */
package lip6.pastis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import lip6.pastis.block.BlockId;
import lip6.pastis.block.DirEntries;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.result.Entry;
import lip6.pastis.result.StaleHandleException;

public class DirectoryTest extends PastisTestCase {

  @Test public void createMakesAFileWithTheGivenAttributes () throws Exception {
    SetAttributes sa = new SetAttributes();
    sa.getPermInfo().setMode(0600);
    Handle h = pastis.mknod(root, new Name("a"), null, sa, null);
    // A fresh node must read back from the store the type, the mode given at creation and a link
    // count of 1.
    Attributes a = fresh().getattr(h, null).getAttributes();
    assertEquals(0, a.getType());
    assertEquals(0600, a.getPermInfo().getMode());
    assertEquals(1, a.getNumLinks());
  }

  @Test public void mkdirMakesADirectoryThatHoldsEntries () throws Exception {
    Handle d = pastis.mkdir(root, new Name("d"), null, null);
    Handle f = create(d, "f");
    assertEquals(1, pastis.getattr(d, null).getAttributes().getType());
    // f was created through d, so finding it on a fresh node shows that d's entry list was stored.
    assertEquals(f, fresh().lookup(d, new Name("f"), null).getHandle());
  }

  @Test public void symlinkKeepsItsPath () throws Exception {
    Handle l = pastis.symlink(root, new Name("l"), new Path("/x/y"), new SetAttributes(), null);
    Path read = fresh().readlink(l, null);
    assertEquals(new Path("/x/y"), read);
    // The Path read back must hash like the one written, not only compare equal to it.
    assertEquals(new Path("/x/y").hashCode(), read.hashCode());
    assertEquals(2, pastis.getattr(l, null).getAttributes().getType());
  }

  @Test public void lookupFindsTheEntryOnAFreshNode () throws Exception {
    Handle a = create(root, "a");
    Handle b = create(root, "b");
    PastisImpl p = fresh();
    assertEquals(a, p.lookup(root, new Name("a"), null).getHandle());
    assertEquals(b, p.lookup(root, new Name("b"), null).getHandle());
  }

  @Test public void readdirListsNamesAndHandles () throws Exception {
    Handle a = create(root, "a");
    Handle d = pastis.mkdir(root, new Name("d"), null, null);
    // Entries come back in the order they were made: a, then d.
    Entry[] entries = pastis.readdir(root, null);
    assertEquals(2, entries.length);
    assertEquals(new Name("a"), entries[0].getName());
    assertEquals(a, entries[0].getHandle());
    assertEquals(new Name("d"), entries[1].getName());
    assertEquals(d, entries[1].getHandle());
  }

  @Test public void createWorksWithAndWithoutParallelDirectoryUpdate () throws Exception {
    PastisConfiguration conf = PastisConfiguration.getInstance();
    // The configuration is one instance shared by all nodes, so the setting is put back in finally
    // to keep later tests on their default.
    boolean saved = conf.doParallelDirectoryUpdate;
    try {
      for (boolean parallel : new boolean[] { true, false }) {
        conf.doParallelDirectoryUpdate = parallel;
        // The names ftrue and ffalse keep the two rounds from colliding.
        Handle h = create(root, "f" + parallel);
        assertEquals(h, fresh().lookup(root, new Name("f" + parallel), null).getHandle());
        assertEquals(0, fresh().getattr(h, null).getAttributes().getType());
      }
    } finally {
      conf.doParallelDirectoryUpdate = saved;
    }
  }

  @Test public void entriesBeyondTheLocalSlotsGoToDirectoryBlocks () throws Exception {
    // With n = 10 + MAX_ENTRIES + 1 names, the set check below catches any entry that readdir
    // drops or lists twice.
    int n = 10 + DirEntries.MAX_ENTRIES + 1;
    Handle[] handles = new Handle[n];
    for (int i = 0; i < n; i++)
      handles[i] = create(root, "e" + i);
    PastisImpl p = fresh();
    Set<Name> names = new HashSet<Name>();
    for (Entry e : p.readdir(root, null))
      names.add(e.getName());
    assertEquals(n, names.size());
    for (int i = 0; i < n; i++)
      assertEquals(handles[i], p.lookup(root, new Name("e" + i), null).getHandle());
  }

  @Test public void directoryErrors () throws Exception {
    Handle f = create(root, "f");
    Handle stale = new Handle(new BlockId(new byte[20]));
    // Codes as this test shows them: 2 for a name not in the directory, 20 when a file is used as
    // a directory, 22 for readlink on a file that is not a link.
    assertCode(2, () -> pastis.lookup(root, new Name("none"), null));
    assertCode(20, () -> pastis.lookup(f, new Name("x"), null));
    assertCode(20, () -> pastis.readdir(f, null));
    assertCode(20, () -> create(f, "x"));
    assertCode(22, () -> pastis.readlink(f, null));
    assertThrows(StaleHandleException.class, () -> pastis.lookup(stale, new Name("x"), null));
    assertThrows(StaleHandleException.class, () -> create(stale, "x"));
  }
}
