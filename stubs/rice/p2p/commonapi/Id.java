/*
 * Stand-in for the Past DHT library, which no registry here serves: only what PastBlockStore calls.
 */
package rice.p2p.commonapi;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Identifier of a content in the DHT, built from its 20 bytes.
 */
public final class Id implements Serializable {

  private final byte[] raw;

  /**
   * Takes any length; FreePastry's Id is an interface, not a class.
   */
  public Id (byte[] raw) {
    this.raw = raw.clone();
  }

  public boolean equals (Object o) {
    return o instanceof Id && Arrays.equals(raw, ((Id)o).raw);
  }
  public int hashCode () { return Arrays.hashCode(raw); }

  /** Hexadecimal form, also the name of the file that holds the content */
  public String toString () {
    StringBuilder sb = new StringBuilder();
    for (byte b : raw) sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
