/*
 * Builds report descriptors for the app's log files. logsDir composes the Logs path under the
 * app's external files directory, and each factory wraps either one file or the whole folder in a
 * report, together with a name and the shared tag. Nothing is created on disk here; the path is
 * only composed.
 */
package app.providers;

import com.quavorio.smartlink.AppController;

import java.io.File;

import app.report.JavaReport;
import app.report.NativeReport;
import app.report.ReportInfo;

/**
 * Provides the reports of the log folder HtsUtility writes to (external files dir + "/Logs").
 * Both return null while external storage is unavailable.
 */
public final class ProvidersModule {
    private static final String TAG = "HtsUtility";

    private static File logsDir() {
        File base = AppController.getInstance().getApplicationContext().getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available; that null is passed
        // up instead of falling back to another folder.
        if (base == null) {
            return null;
        }
        return new File(base.getPath() + "/Logs");
    }

    /**
     * The app's main log, Logs/HtsLog.txt.
     */
    public static ReportInfo reportInfo() {
        File dir = logsDir();
        if (dir == null) {
            return null;
        }
        return new ReportInfo("HtsLog", TAG, new JavaReport(new File(dir, "HtsLog.txt")));
    }

    /**
     * The whole Logs folder (main, Bluetooth and auth logs).
     */
    public static ReportInfo altReportInfo() {
        File dir = logsDir();
        if (dir == null) {
            return null;
        }
        return new ReportInfo("Logs", TAG, new NativeReport(dir));
    }
}
