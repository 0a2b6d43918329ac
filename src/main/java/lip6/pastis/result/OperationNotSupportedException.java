/*
 * A fixed PastisException with status 10004, not supported, and no further detail.
 */
package lip6.pastis.result;

public class OperationNotSupportedException extends PastisException {
  public OperationNotSupportedException () {
    super("operation not supported", 10004);
  }
}
