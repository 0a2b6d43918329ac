/*
 * A checked exception that carries a numeric status beside its message. Callers branch on getCode,
 * as the example does with code 2 for a missing entry.
 */
package lip6.pastis.result;

/**
 * Failure of a Pastis operation, with its NFS status code: 2 no such entry, 5 I/O error, 20 not a
 * directory, 21 is a directory, 22 invalid argument, 66 directory not empty, 70 stale handle,
 * 10004 not supported.
 */
public class PastisException extends Exception {

  private final int code;

  public PastisException (String message, int code) {
    super(message);
    this.code = code;
  }

  public int getCode () { return code; }
}
