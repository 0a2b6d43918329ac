/*
 * Lets a component print its counters, at a chosen indent level, and set them back to zero.
 */
package lip6.util;

/**
 * Implemented by the parts that count what they do and print the counts
 */
public interface StatisticsPrinter {
  void printStats ();
  /** Prints the counts, indented by level */
  void printStats (int level);
  /** Sets the counts back to zero */
  void resetStats ();
}
