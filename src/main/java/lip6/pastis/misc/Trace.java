/*
 * Bit-mask tracing to stderr; for example, level 4 prints under mask 6 but not under mask 3.
 */
package lip6.pastis.misc;

/**
 * Trace messages, printed when the bit of their level is in the configured trace mask
 */
public class Trace {

  public static void i (int level, String s) {
    if ((PastisConfiguration.getInstance().traceMask & level) != 0)
      System.err.println(s);
  }
}
