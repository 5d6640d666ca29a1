/*
 * Checked exception whose message holds the code, e.g. "Status code: 7".
 */
package gms.error;

public final class GmsException extends Exception {
  public GmsException(int statusCode) {
    super("Status code: " + statusCode);
  }
}
