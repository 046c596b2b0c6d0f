package app.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.obnolor.ucs.Ucs1CDriver;

import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        // Static state shared by all tests, reset so the next test does not inherit it.
        TerminalUsbLine.terminal = null;
        UsbLine.corruptNextFrame = false;
    }

    Ucs1CDriver driverOverRs() {
        // Terminal id 77, which the slip shows zero-padded to ten digits as 0000000077.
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
        // The next frame arrives corrupted; open still succeeds, after exactly one NAK and one
        // resend.
        UsbLine.corruptNextFrame = true;
        assertTrue(driver.open());
        assertEquals(1, TerminalUsbLine.line.naks);
        assertTrue(TerminalUsbLine.terminal.loggedIn);
    }

    /** The app's end of the line, with the test at the terminal's end. */
    static UsbConnection connectionToTheLine() throws SocketException {
        Context context = RuntimeEnvironment.getApplication();
        TerminalUsbLine.plugIn(context, true);
        UsbConnection connection = new UsbConnection((UsbManager) context.getSystemService(Context.USB_SERVICE), null, new Properties());
        // 10 s, so the threads below wait long enough for the test's end of the line.
        connection.setTimeout(10000);
        return connection;
    }

    @Test
    public void terminalStartingAMessageWhileTheAppWritesIsReadFirst() throws Exception {
        UsbConnection connection = connectionToTheLine();
        UsbLine line = TerminalUsbLine.line;
        // By Command's layout: class '3' code '1' (Logok), terminal 0000000077, length 02, data
        // "10"; the app's message is class '3' code '0' (R), the same terminal, length 01, data
        // "2".
        byte[] fromTerminal = "3100000000770210".getBytes(StandardCharsets.US_ASCII);
        byte[] fromApp = "300000000077012".getBytes(StandardCharsets.US_ASCII);

        // the app reads on one thread, as FlowState does, and writes on another, as SocketWorker does
        FutureTask<byte[]> read = new FutureTask<>(() -> {
            byte[] buffer = new byte[fromTerminal.length];
            // read returns 0 while nothing has come, so this loop spins until the terminal's
            // message arrives.
            while (connection.read(buffer) == 0) {
                // nothing yet
            }
            return buffer;
        });
        new Thread(read).start();
        FutureTask<Void> write = new FutureTask<>(() -> {
            connection.write(fromApp);
            return null;
        });
        new Thread(write).start();
        // Waiting for the app's ENQ makes the terminal start sending while the app is mid-write,
        // which forces the collision.
        while (line.pending() == 0) {
            Thread.sleep(1); // the app's ENQ is on the line
        }
        line.send(fromTerminal);
        // The terminal's message is delivered first, and the app's write still completes
        // afterwards, with the collision logged under COMUSB.
        assertArrayEquals(fromTerminal, read.get());
        assertArrayEquals(fromApp, line.receive());
        write.get();
        assertTrue(ShadowLog.getLogsForTag("COMUSB").stream().anyMatch(item -> item.msg.equals("write ENQ in. Read collision")));
    }

    @Test
    public void readsStopAtTheEndOfTheFrame() throws Exception {
        UsbConnection connection = connectionToTheLine();
        UsbLine line = TerminalUsbLine.line;
        FutureTask<Void> send = new FutureTask<>(() -> {
            line.send("ABCDE".getBytes(StandardCharsets.US_ASCII));
            line.send("XY".getBytes(StandardCharsets.US_ASCII));
            return null;
        });
        new Thread(send).start();
        byte[] head = new byte[2];
        byte[] rest = new byte[10];
        byte[] next = new byte[8];
        assertEquals(2, connection.read(head));
        // The buffer has room for 10, but only the 3 bytes left of ABCDE come back; the read does
        // not run into the next frame.
        assertEquals(3, connection.read(rest)); // what is left of the frame
        assertEquals("CDE", new String(rest, 0, 3, StandardCharsets.US_ASCII));
        assertEquals(2, connection.read(next)); // the data alone, without DLE ETX and the check byte
        assertArrayEquals(new byte[]{'X', 'Y', 0, 0, 0, 0, 0, 0}, next);
        send.get();
    }

    @Test
    public void aFrameWithABadCheckByteThreeTimesIsDropped() throws Exception {
        UsbConnection connection = connectionToTheLine();
        UsbLine line = TerminalUsbLine.line;
        FutureTask<Integer> read = new FutureTask<>(() -> connection.read(new byte[4]));
        new Thread(read).start();
        // The test plays the terminal: it sends ENQ, then waits up to 3 s for the connection's
        // ACK.
        line.write(UsbConnection.ENQ);
        assertEquals(UsbConnection.ACK, line.read(3000));
        for (int i = 0; i < 3; i++) {
            // The same frame three times, with a check byte the connection rejects: the first two
            // are answered with NAK, and the third is given up on, with no reply asserted.
            line.write(UsbConnection.DLE, UsbConnection.STX, (byte) 'A', (byte) 'B', UsbConnection.DLE, UsbConnection.ETX, (byte) ('A' ^ 'B' ^ 0x55));
            if (i < 2) {
                assertEquals(UsbConnection.NAK, line.read(3000));
            }
        }
        // The dropped frame leaves the reader with 0 bytes.
        assertEquals(0, (int) read.get());
        // Shortened so that a read with nothing coming returns 0 quickly.
        connection.setTimeout(100);
        assertEquals(0, connection.read(new byte[4])); // the bad frame is not served later either
    }

    @Test
    public void aFailedWriteLeavesTheLineFree() throws Exception {
        UsbConnection connection = connectionToTheLine();
        // With the line closed every transfer fails, so the write throws; the later read must
        // still return 0 within 5 s, showing the write did not leave the line held.
        TerminalUsbLine.line.close(); // unplugged: every transfer fails
        assertThrows(IOException.class, () -> connection.write("300000000077012".getBytes(StandardCharsets.US_ASCII)));
        connection.setTimeout(100);
        FutureTask<Integer> read = new FutureTask<>(() -> connection.read(new byte[4]));
        new Thread(read).start();
        assertEquals(0, (int) read.get(5, TimeUnit.SECONDS));
    }
}
