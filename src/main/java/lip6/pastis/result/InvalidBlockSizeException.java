/*
 * A fixed PastisException with status 22, invalid argument, and a fixed message; it takes no
 * details.
 */
package lip6.pastis.result;

public class InvalidBlockSizeException extends PastisException {
  public InvalidBlockSizeException () {
    super("invalid block size", 22);
  }
}
