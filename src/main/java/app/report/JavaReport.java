/*
 * Report backed by a single file. The files array holds just that file, the id is the file name
 * without its last extension, and remove logs the path then deletes the file. Metadata is copied
 * at construction and handed out as a read-only view.
 */
package app.report;

import app.logging.DebugLogger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JavaReport implements Report {
    private final File file;
    private final File[] files;
    private final Map<String, String> metadata;

    public JavaReport(File file) {
        // Reports made this way carry no metadata.
        this(file, Collections.emptyMap());
    }

    @Override
    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(this.metadata);
    }

    @Override
    public File[] getFiles() {
        return this.files;
    }

    @Override
    public String getFileName() {
        return getFile().getName();
    }

    @Override
    public String getId() {
        String fileName = getFileName();
        // Cuts the name at the last '.'. If there is none, lastIndexOf gives -1 and substring
        // throws.
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    @Override
    public Report.Type getType() {
        return Report.Type.JAVA;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public void remove() {
        DebugLogger.getInstance().debug("Removing report at " + this.file.getPath());
        this.file.delete();
    }

    public JavaReport(File file, Map<String, String> map) {
        this.file = file;
        this.files = new File[]{file};
        // The copy means later edits to the caller's map do not reach this report.
        this.metadata = new HashMap(map);
    }
}
