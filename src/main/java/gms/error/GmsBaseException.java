/*
 * Checked exception base; has only the default no-argument constructor.
 */
package gms.error;

public class GmsBaseException extends Exception {
}
