package app.ppp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnolor.ucs.Ucs1CDriver;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.usb.ppp.activity.UsbActivity;
import ru.seltano.mm.R;
import stubs.TerminalStandIn;
import stubs.TerminalUsbLine;

/** type=PPP: the driver's dialogue over a PPP session's route, and UsbActivity's button. */
@RunWith(RobolectricTestRunner.class)
public class PppTest {
    TerminalStandIn terminal = new TerminalStandIn(1234567890L, 100000, null);
    ServerSocket server;
    Activity activity;
    Ucs1CDriver driver;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the driver is pointed at it through ipAddress.
        server = terminal.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        driver = new Ucs1CDriver(activity);
        String[][] settings = {{"type", "PPP"}, {"ipAddress", "127.0.0.1:" + server.getLocalPort()},
                {"initTimeout", "0"}, {"postOperTimeout", "0"}, {"terminalId", "1234567890"}};
        for (String[] setting : settings) {
            driver.setParameterName(setting[0]);
            driver.setParameterValue(setting[1]);
            driver.setParameter();
        }
    }

    @After
    public void tearDown() throws IOException, InterruptedException {
        // Every live PppThread is stopped and waited for, so no session carries over into the next
        // test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PppSession.PppThread) {
                ((PppSession.PppThread) thread).stopSession();
                thread.join();
            }
        }
        server.close();
        LoopbackChannel.pendingRoutes.clear();
    }

    /**
     * A session counts as running while any thread named "ppp" is alive.
     */
    static boolean sessionRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("ppp"));
    }

    @Test
    public void paymentOverPpp() {
        TerminalUsbLine.plugIn(activity, true);
        assertTrue(driver.open());
        driver.setAmount(3.21);
        assertTrue(driver.payByPaymentCard());
        assertTrue(driver.getSlip().contains("СУММА: 3.21 RUB\n"));
        // The session has ended by the time the operation returns.
        assertFalse(sessionRunning());
    }

    @Test
    public void routeThatNeverOpensFailsTheOperation() {
        // no USB device: the session has no link to open the route on
        long start = System.currentTimeMillis();
        // With nothing plugged in, open fails only after at least 10 s, with last error 1 and no
        // login reaching the terminal.
        assertFalse(driver.open());
        assertEquals(1, driver.getLastError());
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertFalse(terminal.loggedIn);
    }

    @Test
    public void sessionStopsWhenTheOperationFails() {
        TerminalUsbLine.plugIn(activity, true);
        driver.setParameterName("ipAddress");
        // Replaces setUp's address with one that has no port, so open fails; the session must
        // still stop.
        driver.setParameterValue("127.0.0.1"); // no port
        driver.setParameter();
        assertFalse(driver.open());
        assertFalse(sessionRunning());
    }

    @Test
    public void buttonStartsASession() throws InterruptedException {
        TerminalUsbLine.plugIn(activity, true);
        UsbActivity usbActivity = Robolectric.buildActivity(UsbActivity.class).setup().get();
        assertTrue(usbActivity.findViewById(R.id.button).performClick());
        // Polls up to 500 times at 10 ms, about 5 s, for the first PPP log line.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("PPP").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("Session started on 1 USB device(s)", ShadowLog.getLogsForTag("PPP").get(0).msg);
    }
}
