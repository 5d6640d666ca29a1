/*
 * Declares keyed puts for booleans, objects, longs and ints; each returns a ValueWriter for
 * chaining and may throw IOException.
 */
package app.writer;

import java.io.IOException;

public interface ValueWriter {

    ValueWriter putBoolean(String key, boolean value) throws IOException;

    ValueWriter putObject(String key, Object value) throws IOException;

    ValueWriter putLong(String key, long value) throws IOException;

    ValueWriter putInt(String key, int value) throws IOException;
}
