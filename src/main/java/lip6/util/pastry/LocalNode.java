/*
 * Gives the local node's time in milliseconds, read from one UTC system clock shared by all
 * callers.
 */
package lip6.util.pastry;

import java.time.Clock;

/**
 * Time as seen by the local node
 */
public class LocalNode {

  private static final Clock clock = Clock.systemUTC();

  public static long currentTimeMillis () { return clock.millis(); }

  public static Clock getClock () { return clock; }
}
