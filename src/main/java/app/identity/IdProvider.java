/*
 * A one-method contract; each implementation decides how the identifier is obtained.
 */
package app.identity;

/**
 * Something that can name this device.
 */
public interface IdProvider {

    String getId();
}
