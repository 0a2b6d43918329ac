/*
 * Gives the pastis tests a node on a store folder of their own, more nodes on that folder through
 * fresh(), a helper that makes files, and a check of a PastisException's code.
 */
package lip6.pastis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import lip6.pastis.result.PastisException;

import rice.p2p.past.LocalPast;

/**
 * Each test starts with no root handle file and an empty store, on which pastis has made a root.
 */
public abstract class PastisTestCase {

  /**
   * One file in the user's home, shared by every node and test, so setUp must delete it before
   * building the first node.
   */
  static final File HANDLE_FILE = new File(System.getProperty("user.home"), ".pastisRootHandle");

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File store;
  PastisImpl pastis;
  Handle root;

  @Before public void setUp () throws Exception {
    // mkdirs makes sure the home folder exists, so the handle file can be written there later.
    HANDLE_FILE.getParentFile().mkdirs();
    HANDLE_FILE.delete();
    store = tmp.newFolder("store");
    pastis = fresh();
    root = pastis.getRootHandle();
  }

  /** A new node on the same store, with caches of its own */
  PastisImpl fresh () throws PastisException {
    PastisImpl p = new PastisImpl(new LocalPast(store));
    p.initialize();
    return p;
  }

  /**
   * Makes a regular file with empty SetAttributes through the setUp node.
   */
  Handle create (Handle dir, String name) throws PastisException {
    return pastis.mknod(dir, new Name(name), null, new SetAttributes(), null);
  }

  static void assertCode (int code, ThrowingRunnable r) {
    // Fails unless r throws a PastisException, then compares that exception's code.
    assertEquals(code, assertThrows(PastisException.class, r).getCode());
  }
}
