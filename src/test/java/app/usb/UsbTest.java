package app.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.obnolor.ucs.Ucs1CDriver;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.DeviceClock;
import stubs.TerminalStandIn;
import stubs.TerminalUsbLine;
import stubs.UsbLine;

/** type=RS: the driver over UsbConnection's line protocol to the terminal on the USB line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TerminalUsbLine.class, DeviceClock.class})
public class UsbTest {

    @After
    public void tearDown() {
        TerminalUsbLine.terminal = null;
        UsbLine.corruptNextFrame = false;
    }

    Ucs1CDriver driverOverRs() {
        TerminalUsbLine.terminal = new TerminalStandIn(77, 100000, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalUsbLine.plugIn(activity, true);
        Ucs1CDriver driver = new Ucs1CDriver(activity);
        String[][] settings = {{"type", "RS"}, {"initTimeout", "0"}, {"postOperTimeout", "0"}, {"terminalId", "77"}};
        for (String[] setting : settings) {
            driver.setParameterName(setting[0]);
            driver.setParameterValue(setting[1]);
            driver.setParameter();
        }
        return driver;
    }

    @Test
    public void paymentOverRs() {
        Ucs1CDriver driver = driverOverRs();
        assertTrue(driver.open());
        driver.setAmount(15.5);
        assertTrue(driver.payByPaymentCard());
        assertTrue(driver.getSlip().startsWith("ОПЛАТА\nТЕРМИНАЛ: 0000000077\nСУММА: 15.50 RUB\n"));
        assertEquals(TerminalUsbLine.terminal.total, 1550);
        assertTrue(driver.settlement());
        assertTrue(driver.getSlip().contains("СУММА: 15.50 RUB\n"));
    }

    @Test
    public void corruptedFrameIsAnsweredWithNakAndSentAgain() {
        Ucs1CDriver driver = driverOverRs();
        UsbLine.corruptNextFrame = true;
        assertTrue(driver.open());
        assertEquals(1, TerminalUsbLine.line.naks);
        assertTrue(TerminalUsbLine.terminal.loggedIn);
    }

    @Test
    public void terminalStartingAMessageWhileTheAppWritesIsReadFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TerminalUsbLine.plugIn(context, true);
        UsbConnection connection = new UsbConnection((UsbManager) context.getSystemService(Context.USB_SERVICE), null, new Properties());
        connection.setTimeout(10000);
        UsbLine line = TerminalUsbLine.line;
        byte[] fromTerminal = "3100000000770210".getBytes(StandardCharsets.US_ASCII);
        byte[] fromApp = "300000000077012".getBytes(StandardCharsets.US_ASCII);

        // the app reads on one thread, as FlowState does, and writes on another, as SocketWorker does
        FutureTask<byte[]> read = new FutureTask<>(() -> {
            byte[] buffer = new byte[fromTerminal.length];
            while (connection.read3(buffer) == 0) {
                // nothing yet
            }
            return buffer;
        });
        new Thread(read).start();
        FutureTask<Void> write = new FutureTask<>(() -> {
            connection.write3(fromApp);
            return null;
        });
        new Thread(write).start();
        while (line.pending() == 0) {
            Thread.sleep(1); // the app's ENQ is on the line
        }
        line.send(fromTerminal);
        assertArrayEquals(fromTerminal, read.get());
        assertArrayEquals(fromApp, line.receive());
        write.get();
        assertTrue(ShadowLog.getLogsForTag("COMUSB").stream().anyMatch(item -> item.msg.equals("write ENQ in. Read collision")));
    }
}
