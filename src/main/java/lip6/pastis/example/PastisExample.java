/*
 * A command-line walkthrough of the API. It opens a file system over a folder-backed LocalPast and
 * makes sure a docs directory exists. It then creates a file, writes the text, closes it, reads it
 * back, and lists docs.
 */
package lip6.pastis.example;

import java.io.File;
import java.nio.ByteBuffer;

import lip6.pastis.Handle;
import lip6.pastis.Name;
import lip6.pastis.PastisImpl;
import lip6.pastis.SetAttributes;
import lip6.pastis.result.Entry;
import lip6.pastis.result.PastisException;

import rice.p2p.past.LocalPast;

/**
 * Stores a text in the file docs/NAME of a Pastis file system kept in a folder, reads it back and
 * lists docs.
 *
 * Usage: PastisExample STORE-FOLDER NAME TEXT
 */
public class PastisExample {

  public static void main (String[] args) throws PastisException {
    if (args.length != 3) {
      System.err.println("usage: PastisExample STORE-FOLDER NAME TEXT");
      System.exit(2);
    }
    PastisImpl pastis = new PastisImpl(new LocalPast(new File(args[0])));
    // initialize is called before any other operation on this instance.
    pastis.initialize();
    Handle root = pastis.getRootHandle();

    Handle docs;
    try {
      docs = pastis.lookup(root, new Name("docs"), null).getHandle();
    } catch (PastisException e) {
      // Code 2 means no such entry, and only that case creates docs; any other failure propagates.
      if (e.getCode() != 2) throw e;
      docs = pastis.mkdir(root, new Name("docs"), new SetAttributes(), null);
    }

    Handle file = pastis.mknod(docs, new Name(args[1]), null, new SetAttributes(), null);
    // Uses the platform default charset; the same charset decodes the bytes at read-back.
    byte[] text = args[2].getBytes();
    pastis.write(file, ByteBuffer.wrap(text), 0);
    pastis.close(file);

    // The buffer is sized to the written byte count, so exactly the text is read back.
    ByteBuffer bb = ByteBuffer.allocate(text.length);
    pastis.read(file, bb, 0);
    // array() gives the whole backing array, which here is exactly the text length.
    System.out.println("read back: " + new String(bb.array()));

    System.out.println("docs:");
    for (Entry e : pastis.readdir(docs, null))
      System.out.println("  " + e.getName());
    pastis.printStats();
  }
}
