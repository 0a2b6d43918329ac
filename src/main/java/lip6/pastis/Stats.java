/*
 * A plain mutable holder of file-system figures, counted in blocks and files, that is filled in by
 * whoever answers a stats request.
 */
package lip6.pastis;

/**
 * Figures of the file system, as returned by Pastis.getStats()
 */
public class Stats {
  public int blockSize;
  public int nameLength;
  public int blocksTotal;
  public int blocksFree;
  public int filesTotal;
  public int filesFree;
}
