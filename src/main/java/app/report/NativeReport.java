package app.report;

import app.logging.DebugLogger;

import java.io.File;
import java.util.Map;

public class NativeReport implements Report {
    private final File directory;

    /**
     * The directory's own name serves as the report id.
     */
    public NativeReport(File file) {
        this.directory = file;
    }

    @Override
    public File[] getFiles() {
        // Null when the directory is missing or cannot be listed, per File.listFiles.
        return this.directory.listFiles();
    }

    @Override
    public String getFileName() {
        // Native reports have no single file, so this, getMetadata and getFile return null. Check
        // getType first.
        return null;
    }

    @Override
    public Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getId() {
        return this.directory.getName();
    }

    @Override
    public Report.Type getType() {
        return Report.Type.NATIVE;
    }

    @Override
    public void remove() {
        // Files go first because File.delete fails on a non-empty directory. A directory that is
        // gone or cannot be listed gives null and has no files to remove.
        File[] files = getFiles();
        if (files != null) {
            for (File file : files) {
                DebugLogger.getInstance().debug("Removing native report file at " + file.getPath());
                file.delete();
            }
        }
        DebugLogger.getInstance().debug("Removing native report directory at " + this.directory);
        this.directory.delete();
    }
}
