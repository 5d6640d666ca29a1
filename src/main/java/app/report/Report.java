/*
 * Contract for a stored report that can be identified, listed as files, typed as Java or native,
 * and removed.
 */
package app.report;

import java.io.File;
import java.util.Map;

public interface Report {

    public enum Type {
        JAVA,
        NATIVE
    }

    File[] getFiles();

    String getFileName();

    String getId();

    Map<String, String> getMetadata();

    File getFile();

    Type getType();

    void remove();
}
