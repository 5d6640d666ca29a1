/*
 * Drives the HtsUtility log writers and the two report providers against the Robolectric external
 * files folder. Each writer appends timestamped lines to its own file under Logs.
 * ReportInfoFactory reports the main log alone and AltReportInfoFactory reports the whole folder,
 * and removing either report deletes its files. Once external storage is unavailable, both
 * providers throw NullPointerException instead of returning a report.
 */
package app.report;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.debug.HtsUtility;
import app.providers.AltReportInfoFactory;
import app.providers.ReportInfoFactory;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // One method only: HtsUtility keeps the log folder of the first test that loads it.
    @Test
    public void logsAreAppendedAndReportedByProviders() throws Exception {
        File logs = new File(app.getExternalFilesDir(null), "Logs");
        // Each row pairs a log file with the word its writer is given; the files are deleted first
        // so only this run's lines are read back.
        String[][] cases = {{"HtsLog.txt", "main"}, {"HtsBTLog.txt", "bt"}, {"HtsAuthLog.txt", "auth"}};
        for (String[] c : cases) {
            new File(logs, c[0]).delete();
        }
        HtsUtility.writeLog("main 1");
        HtsUtility.writeBtLog("bt 1");
        HtsUtility.writeAuthLog("auth 1");
        HtsUtility.writeLog("main 2");
        HtsUtility.writeBtLog("bt 2");
        HtsUtility.writeAuthLog("auth 2");
        // A log line starts on a newline, then a captured number, a date and a time with
        // fractional seconds, then the text.
        String line = "\n- (\\d+) - \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ ";
        for (String[] c : cases) {
            String text = new String(Files.readAllBytes(new File(logs, c[0]).toPath()));
            // matches needs the whole text, so each file must hold exactly its own two lines; the
            // replace turns the second number into a back-reference, so both lines must carry the
            // same number.
            assertTrue(text, text.matches(line + c[1] + " 1" + line.replace("(\\d+)", "\\1") + c[1] + " 2"));
        }

        File mainLog = new File(logs, "HtsLog.txt");
        File btLog = new File(logs, "HtsBTLog.txt");
        // The main report is the HtsLog.txt file alone, with its name minus the extension as id.
        Report main = ReportInfoFactory.getInstance().get().report;
        assertEquals(mainLog, main.getFile());
        assertEquals("HtsLog", main.getId());
        // The folder report has the id Logs and lists at least the main and Bluetooth logs.
        Report all = AltReportInfoFactory.getInstance().get().report;
        assertEquals("Logs", all.getId());
        assertTrue(Arrays.asList(all.getFiles()).containsAll(Arrays.asList(mainLog, btLog)));
        // Removing the main report deletes only its file; the folder report then deletes the rest
        // and the folder itself, and removing it again must not throw.
        main.remove();
        assertFalse(mainLog.exists());
        assertTrue(btLog.exists());
        all.remove();
        assertFalse(btLog.exists());
        assertFalse(logs.exists());
        all.remove(); // the folder is gone: nothing left to remove

        // With the storage state unknown the provider has no report info, and the call fails with
        // the non-@Nullable @Provides message instead of returning null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        try {
            ReportInfoFactory.getInstance().get();
            fail("null report info returned");
        } catch (NullPointerException expected) {
            assertEquals("Cannot return null from a non-@Nullable @Provides method", expected.getMessage());
        }
        try {
            AltReportInfoFactory.getInstance().get();
            fail("null report info returned");
        } catch (NullPointerException expected) {
        }
    }
}
