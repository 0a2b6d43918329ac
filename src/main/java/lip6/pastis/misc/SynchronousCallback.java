/*
 * Bridges asynchronous callbacks to a blocking caller. Either receive method stores its outcome,
 * sets done, and wakes waiters, and waitResult blocks until then. A later receive overwrites the
 * earlier outcome.
 */
package lip6.pastis.misc;

import lip6.pastis.Callback;
import lip6.pastis.result.PastisException;

/**
 * A callback whose result a thread waits for
 */
public class SynchronousCallback implements Callback {

  private boolean done = false;
  private Object result;
  private Exception exception;

  public synchronized void receiveResult (Object result) {
    this.result = result;
    this.done = true;
    notifyAll();
  }

  public synchronized void receiveException (Exception exception) {
    this.exception = exception;
    this.done = true;
    notifyAll();
  }

  /**
   * Waits for the result, which may have come already, and returns it. A PastisException is
   * thrown as it came, any other exception as an I/O error caused by it.
   */
  public synchronized Object waitResult () throws PastisException {
    try {
      while (!done) wait();
    } catch (InterruptedException e) {
      // An interrupt is treated as the failure and becomes an I/O error with code 5 below.
      exception = e;
    }
    if (exception instanceof PastisException) throw (PastisException)exception;
    if (exception != null) {
      PastisException e = new PastisException("I/O error", 5);
      // Keeps the original exception as the cause for diagnosis.
      e.initCause(exception);
      throw e;
    }
    return result;
  }
}
