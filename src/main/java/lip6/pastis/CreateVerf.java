/*
 * Two random longs, drawn at construction from a PastisRandom shared by all instances, make up the
 * value.
 */
package lip6.pastis;

import java.util.Random;

import lip6.pastis.misc.PastisRandom;

/**
 * Verification value for Pastis create() command
 */
public class CreateVerf {

  private static Random random = null;
  private long[] verf;

  public CreateVerf () {
    verf = new long[2];
    verf[0] = newLongValue();
    verf[1] = newLongValue();
  }

  /**
   * Equal only when both longs match, in the same order.
   */
  public boolean equals (Object o) {
    if (!(o instanceof CreateVerf)) return false;
    CreateVerf verf = (CreateVerf)o;
    return this.verf[0] == verf.verf[0] && this.verf[1] == verf.verf[1];
  }

  private long newLongValue () {
    synchronized (CreateVerf.class) {
		if (random == null) {
			random = new PastisRandom();
		}
    }
    return random.nextLong();
  }
}
