/*
 * A fixed PastisException with status 70, stale handle.
 */
package lip6.pastis.result;

public class StaleHandleException extends PastisException {
  public StaleHandleException () {
    super("stale handle", 70);
  }
}
