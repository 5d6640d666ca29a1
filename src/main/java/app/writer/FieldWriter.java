/*
 * Keyed flag writer whose methods return a FieldWriter for chaining.
 */
package app.writer;

import java.io.IOException;

public interface FieldWriter {

    FieldWriter writeKey(String key) throws IOException;

    FieldWriter writeFlag(boolean value) throws IOException;
}
