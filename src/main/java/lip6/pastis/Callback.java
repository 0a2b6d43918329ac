package lip6.pastis;

/**
 * Callback interface subclassed by callback objects that receive the result of Pastis operations
 */
public interface Callback {
  /**
   * Operations signal success here and failure through receiveException.
   */
  void receiveResult (Object result);
  void receiveException (Exception exception);
}
