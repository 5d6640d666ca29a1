/*
 * Checked exception extending GmsBaseException; adds no fields or constructors.
 */
package gms.error;

public class GmsApiException extends GmsBaseException {
}
