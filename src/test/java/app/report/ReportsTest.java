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

import app.debug.HtsUtility;
import app.providers.AltReportInfoFactory;
import app.providers.ReportInfoFactory;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logReportsComeFromProvidersAndRemoveTheirFiles() {
        HtsUtility.writeLog("main");
        HtsUtility.writeBtLog("bt");
        File logs = new File(app.getExternalFilesDir(null), "Logs");
        File mainLog = new File(logs, "HtsLog.txt");
        File btLog = new File(logs, "HtsBTLog.txt");

        Report main = ReportInfoFactory.getInstance().get().report;
        assertEquals(mainLog, main.getFile());
        assertEquals("HtsLog", main.getId());
        Report all = AltReportInfoFactory.getInstance().get().report;
        assertEquals("Logs", all.getId());
        assertTrue(java.util.Arrays.asList(all.getFiles()).containsAll(java.util.Arrays.asList(mainLog, btLog)));

        main.remove();
        assertFalse(mainLog.exists());
        assertTrue(btLog.exists());
        all.remove();
        assertFalse(btLog.exists());
        assertFalse(logs.exists());
    }

    @Test
    public void factoriesRefuseMissingLogFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(app.getExternalFilesDir(null));
        try {
            ReportInfoFactory.getInstance().get();
            fail("null report info returned");
        } catch (NullPointerException expected) {
            assertEquals("Cannot return null from a non-@Nullable @Provides method", expected.getMessage());
        }
        try {
            AltReportInfoFactory.provideAltReportInfo();
            fail("null report info returned");
        } catch (NullPointerException expected) {
        }
    }
}
