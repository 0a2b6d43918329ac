/*
 * Tests removing and renaming directory entries. Each change is made through the setUp node, then
 * checked on a fresh node through lookup and through the names readdir lists, in readdir's order.
 * Errors are checked by code, and the last test also shows that failed calls leave the directory
 * unchanged.
 */
package lip6.pastis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lip6.pastis.result.Entry;
import lip6.pastis.result.OperationNotSupportedException;

public class RemoveRenameTest extends PastisTestCase {

  /**
   * Gives the names of dir's entries as strings, in the order readdir returns them.
   */
  private static List<String> names (PastisImpl p, Handle dir) throws Exception {
    List<String> names = new ArrayList<String>();
    for (Entry e : p.readdir(dir, null))
      names.add(e.getName().toString());
    return names;
  }

  @Test public void removeDropsTheEntry () throws Exception {
    create(root, "a");
    create(root, "b");
    pastis.remove(root, new Name("a"), null);
    PastisImpl p = fresh();
    assertCode(2, () -> p.lookup(root, new Name("a"), null));
    // Only b is listed, so the removed entry left neither a gap nor a copy.
    assertEquals(List.of("b"), names(p, root));
  }

  @Test public void rmdirDropsAnEmptyDirectory () throws Exception {
    Handle d = pastis.mkdir(root, new Name("d"), null, null);
    create(d, "f");
    // d is emptied first, because rmdir of a directory that still holds entries fails with 66, as
    // removeAndRenameErrors shows.
    pastis.remove(d, new Name("f"), null);
    pastis.rmdir(root, new Name("d"), null);
    assertCode(2, () -> fresh().lookup(root, new Name("d"), null));
  }

  @Test public void renameGivesTheEntryItsNewName () throws Exception {
    Handle a = create(root, "a");
    pastis.rename(root, new Name("a"), root, new Name("z"), null);
    PastisImpl p = fresh();
    assertEquals(a, p.lookup(root, new Name("z"), null).getHandle());
    assertEquals(List.of("z"), names(p, root));
  }

  @Test public void renameReplacesAnExistingName () throws Exception {
    Handle a = create(root, "a");
    create(root, "b");
    // The target b already exists and is replaced, so one b remains and it resolves to a's handle.
    pastis.rename(root, new Name("a"), root, new Name("b"), null);
    PastisImpl p = fresh();
    assertEquals(a, p.lookup(root, new Name("b"), null).getHandle());
    assertEquals(List.of("b"), names(p, root));
  }

  @Test public void entriesInDirectoryBlocks () throws Exception {
    for (int i = 0; i < 13; i++)
      create(root, "e" + i);
    // e11's handle is kept to check that the rename keeps it.
    Handle e11 = pastis.lookup(root, new Name("e11"), null).getHandle();
    pastis.remove(root, new Name("e10"), null);
    pastis.rename(root, new Name("e11"), root, new Name("x"), null);
    pastis.rename(root, new Name("e0"), root, new Name("e12"), null);
    PastisImpl p = fresh();
    assertCode(2, () -> p.lookup(root, new Name("e10"), null));
    assertCode(2, () -> p.lookup(root, new Name("e11"), null));
    assertEquals(e11, p.lookup(root, new Name("x"), null).getHandle());
    // Start from e0 to e12 in order. Removing e10 drops its slot, e11 to x keeps e11's slot, and
    // e0 to e12 puts e12 in e0's slot and drops the old e12. That gives e12, e1 to e9, x.
    assertEquals(List.of("e12", "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "x"), names(p, root));
  }

  @Test public void removeAndRenameErrors () throws Exception {
    Handle d = pastis.mkdir(root, new Name("d"), null, null);
    Handle f = create(root, "f");
    create(d, "g");
    // Codes as shown here: 2 for a missing name, 20 when a file is used as a directory or given to
    // rmdir, 66 for rmdir of a directory that has entries, 21 for remove of a directory.
    assertCode(2, () -> pastis.remove(root, new Name("none"), null));
    assertCode(20, () -> pastis.remove(f, new Name("x"), null));
    assertCode(20, () -> pastis.rmdir(root, new Name("f"), null));
    assertCode(66, () -> pastis.rmdir(root, new Name("d"), null));
    assertCode(21, () -> pastis.remove(root, new Name("d"), null));
    assertCode(2, () -> pastis.rename(root, new Name("none"), root, new Name("y"), null));
    // Renaming across directories, from root to d, is refused.
    assertThrows(OperationNotSupportedException.class, () -> pastis.rename(root, new Name("f"), d, new Name("f"), null));
    // None of the failed calls above changed root.
    assertEquals(List.of("d", "f"), names(fresh(), root));
  }
}
