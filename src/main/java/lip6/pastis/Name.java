/*
 * Wraps an entry name so that two names are equal, and hash alike, exactly when their strings are;
 * it serializes inside the blocks that hold it.
 */
package lip6.pastis;

import java.io.Serializable;

/**
 * Name of an entry in a directory
 */
public class Name implements Serializable {

  private final String name;

  public Name (String name) {
    this.name = name;
  }

  public String toString () { return name; }

  public boolean equals (Object o) {
    return o instanceof Name && name.equals(((Name)o).name);
  }
  public int hashCode () { return name.hashCode(); }
}
