/*
 * Stand-in for the Past DHT library, which no registry here serves: only what PastBlockStore calls.
 */
package rice;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface Continuation {
  void receiveResult (Object result);
  void receiveException (Exception exception);
}
