/*
 * Stand-in for the terminal's USB line, a device: a Robolectric shadow of UsbDeviceConnection.
 * Robolectric's own writes every bulk transfer to one pipe and never reads an IN endpoint; this one
 * hands OUT transfers to the terminal stand-in and gives its bytes back on IN transfers within
 * their timeout (0 when none came; -1 once the line is closed, as when unplugged). Control
 * transfers and interface claims are taken as done.
 * plugIn registers the terminal with the UsbManager as the system does when it is plugged in, and
 * PermissionRequests keeps each permission request for the system's answer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbDeviceConnection.class)
public class TerminalUsbLine {
    /** The terminal at the other end of every line opened from now on. */
    public static volatile TerminalStandIn terminal;
    /** The line opened last. */
    public static volatile UsbLine line;

    private UsbLine own;

    /** The terminal's device, vendor 0x79B, product 0x28: a CDC-ACM port. */
    public static UsbDevice plugIn(Context context, boolean permission) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x79B, 0x28, UsbConstants.USB_CLASS_COMM, 0, 0,
                "stand-in", "terminal", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private synchronized UsbLine own() {
        if (own == null) {
            UsbLine opened = own = line = new UsbLine();
            TerminalStandIn served = terminal;
            if (served == null) {
                return own; // a test plays the terminal
            }
            Thread thread = new Thread(() -> {
                try {
                    served.serve(opened);
                } catch (IOException e) {
                    System.out.println("terminal usb: " + e.getMessage());
                }
            }, "terminal-usb");
            thread.setDaemon(true);
            thread.start();
        }
        return own;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        own();
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (own().closed) {
            return -1; // unplugged
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            own().fromHost(buffer, length);
            return length;
        }
        return own().toHost(buffer, length, timeout);
    }

    @Implementation
    protected void close() {
        own().close();
    }

    @Implements(UsbManager.class)
    public static class PermissionRequests extends ShadowUsbManager {
        /** The requests not answered yet, each with the intent the system answers through. */
        public static final List<PendingIntent> pending = new CopyOnWriteArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            pending.add(pendingIntent);
        }
    }
}
