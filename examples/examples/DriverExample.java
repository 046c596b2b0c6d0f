package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;


import com.obnolor.ucs.Ucs1CDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.DeviceClock;
import stubs.DeviceLog;
import stubs.TerminalStandIn;
import stubs.TerminalUsbLine;

/**
 * 1C's part as the driver's host: builds the driver on an Activity, sets each name=value, then
 * calls each operation in turn and prints what it gives.
 *
 * mvn -q test -Dtest=DriverExample -Drun="type=IP ipAddress=127.0.0.1:4001 open payByPaymentCard:10.00"
 *
 * With -Dusb the terminal is plugged in on USB, as the system does it: "granted" with the
 * permission given, "grant" or "deny" without, the system then answering each request so.
 * -Dterminal=TERMINAL_ID:LIMIT sets up that terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLog.class, DeviceClock.class, TerminalUsbLine.class, TerminalUsbLine.PermissionRequests.class})
public class DriverExample {

    @Test
    public void run() throws PendingIntent.CanceledException {
        // setup() takes the activity through its lifecycle to resumed before the driver is built
        // on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ucs1CDriver driver = new Ucs1CDriver(activity);
        // Null unless -Dusb is given; only then is a terminal set up and plugged in, and the
        // permission answers below depend on this value.
        String usb = System.getProperty("usb");
        UsbManager usbManager = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
        UsbDevice device = null;
        if (usb != null) {
            // With the default value this gives terminal id 1234567890 and limit 100000; a value
            // without a colon leaves terminal[1] missing and throws.
            String[] terminal = System.getProperty("terminal", "1234567890:100000").split(":");
            TerminalUsbLine.terminal = new TerminalStandIn(Long.parseLong(terminal[0]), Long.parseLong(terminal[1]), null);
            // The permission is already given at plug-in only for "granted"; with "grant" or
            // "deny" the device starts without it.
            device = TerminalUsbLine.plugIn(activity, usb.equals("granted"));
        }
        // An empty run property splits to one empty step, which falls to the default case and
        // prints "unknown step".
        for (String step : System.getProperty("run", "").trim().split("\\s+")) {
            if (step.contains("=")) {
                driver.setParameterName(step.substring(0, step.indexOf('=')));
                driver.setParameterValue(step.substring(step.indexOf('=') + 1));
                System.out.println(step + ": " + driver.setParameter());
                continue;
            }
            String[] call = step.split(":");
            // For setLocale the second field is the locale, so it is not parsed as an amount;
            // "payByPaymentCard:10.00" sets 10.0, and a non-number there throws
            // NumberFormatException.
            if (call.length > 1 && !call[0].equals("setLocale")) {
                driver.setAmount(Double.parseDouble(call[1]));
            }
            // A third field, as in "returnPaymentByPaymentCard:10.00:123456789012", becomes the
            // RRN the operation refers to.
            if (call.length > 2) {
                driver.setRRNCode(call[2]);
            }
            Object result;
            switch (call[0]) {
                case "getDescription": result = driver.getDescription(); break;
                case "getParameters": result = driver.getParameters() + " " + driver.getParametersTable(); break;
                case "open": result = driver.open(); break;
                case "deviceTest": result = driver.deviceTest(); break;
                case "payByPaymentCard": result = driver.payByPaymentCard(); break;
                case "returnPaymentByPaymentCard": result = driver.returnPaymentByPaymentCard(); break;
                case "cancelPaymentByPaymentCard": result = driver.cancelPaymentByPaymentCard(); break;
                case "emergencyReversal": result = driver.emergencyReversal(); break;
                case "settlement": result = driver.settlement(); break;
                case "close": result = driver.close(); break;
                case "setLocale": driver.setLocale(call[1]); result = "ok"; break;
                case "authorisationByPaymentCard": result = driver.authorisationByPaymentCard(); break;
                default: result = "unknown step"; break;
            }
            System.out.println("== " + step + ": " + result + "\n lastError " + driver.getLastError() + " "
                    + driver.getLastErrorDescription() + "\n RRN " + driver.getRRNCode() + " authorization code "
                    + driver.getAuthorizationCode() + " device test " + driver.getDeviceTestDescription()
                    + "\n slip:\n" + driver.getSlip());
            // Only "grant" gives the permission before answering; with "deny" or "granted" the
            // answer is sent with EXTRA_PERMISSION_GRANTED false.
            for (PendingIntent request : TerminalUsbLine.PermissionRequests.pending) {
                // the system's answer to the request
                System.out.println(" permission asked for " + device.getDeviceName());
                if (usb.equals("grant")) {
                    usbManager.grantPermission(device);
                }
                TerminalUsbLine.PermissionRequests.pending.remove(request);
                request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, usb.equals("grant")));
                // Running the main looper delivers the sent PendingIntent, so whatever its
                // receiver logs under USBPERM is there to print.
                shadowOf(Looper.getMainLooper()).idle();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("USBPERM")) {
                    System.out.println(" " + item.tag + " " + item.msg);
                }
                // Cleared so the next request prints only its own log lines.
                ShadowLog.clear();
            }
        }
    }
}
