/*
 * Stand-in for the Past DHT library, which no registry here serves: one local node instead of a
 * network.
 */
package rice.p2p.past;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import rice.Continuation;
import rice.p2p.commonapi.Id;

/**
 * A single Past node that keeps each content Java-serialized in a file of its folder, named by
 * the content's id, so that later runs on the same folder see what earlier ones stored. Every
 * call is answered at once, on the caller's thread.
 */
public class LocalPast implements Past {

  private final File folder;

  public LocalPast (File folder) {
    this.folder = folder;
    folder.mkdirs();
  }

  public void insert (PastContent content, Continuation command) {
    try {
      File f = new File(folder, content.getId().toString());
      PastContent existing = read(f);
      PastContent kept = content.checkInsert(content.getId(), existing);
      if (kept != existing) {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
        oos.writeObject(kept);
        oos.close();
      }
    } catch (Exception e) {
      command.receiveException(e);
      return;
    }
    command.receiveResult(Boolean.TRUE);
  }

  public void lookup (Id id, Continuation command) {
    PastContent content;
    try {
      content = read(new File(folder, id.toString()));
    } catch (Exception e) {
      command.receiveException(e);
      return;
    }
    command.receiveResult(content);
  }

  private static PastContent read (File f) throws Exception {
    if (!f.exists()) return null;
    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
    try {
      return (PastContent)ois.readObject();
    } finally {
      ois.close();
    }
  }
}
