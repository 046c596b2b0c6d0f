/*
 * Runs with the DeviceLog shadow so that Logger copies each line to its file, here in the
 * activity's external storage. One test opens Ucs1CDriver against a TerminalStandIn and finds the
 * exchange logged under the MM tag. The other oversizes the log and checks that the next line
 * moves it to mmlog2.txt and starts a fresh file.
 */
package ru.seltano.mm.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnolor.ucs.Ucs1CDriver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DeviceLog;
import stubs.TerminalStandIn;

/** With a device's Log, each logged line is copied to mmlogger.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLog.class)
public class LoggerTest {
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Logger takes its folder from StorageHelper's context, so the context is set first.
        ru.seltano.app.StorageHelper.setContext(activity);
        Logger.logFile = null; // this test's storage, not an earlier one's
    }

    @Test
    public void driverRunIsWrittenToTheFile() throws IOException {
        // Built with 5 and 100 as its first two arguments; only the exchange that open makes
        // matters here.
        try (ServerSocket server = new TerminalStandIn(5, 100, null).start(0)) {
            Ucs1CDriver driver = new Ucs1CDriver(activity);
            // terminalId is not set here, and open still succeeds.
            String[][] settings = {{"type", "IP"}, {"ipAddress", "127.0.0.1:" + server.getLocalPort()}, {"initTimeout", "0"}};
            for (String[] setting : settings) {
                driver.setParameterName(setting[0]);
                driver.setParameterValue(setting[1]);
                driver.setParameter();
            }
            assertTrue(driver.open());
        }
        String log = new String(Files.readAllBytes(Logger.getLogFile().toPath()), "UTF-8");
        // Each frame sent and received appears as a Request or Response line under the MM tag.
        assertTrue(log, log.contains("[MM]:Request: 300000000000"));
        assertTrue(log, log.contains("[MM]:Response: 310000000005"));
    }

    @Test
    public void pastThreeMebibytesTheFileMovesToMmlog2() throws IOException {
        File log = Logger.getLogFile();
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // 3 * 1024 * 1024 + 1 is 3145729 bytes, one byte past three mebibytes.
            file.setLength(3 * 1024 * 1024 + 1);
        }
        // This line moves the full file aside as mmlog2.txt, unchanged in size, and is written to
        // a new file.
        Logger.e("TEST", "first line");
        assertEquals(3 * 1024 * 1024 + 1, new File(log.getParent(), "mmlog2.txt").length());
        String fresh = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(fresh, fresh.endsWith("[TEST]:first line\r\n"));
        // split drops the trailing empty piece, so one CRLF-ended line gives one piece.
        assertEquals(1, fresh.split("\r\n").length);
    }
}
