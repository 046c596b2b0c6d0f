/*
 * Thin wrapper over the system's UsbDeviceConnection, used by the serial ports to claim interfaces
 * and to run control and bulk transfers.
 */
package app.usb.serial.io;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * An opened USB device. The connection is null when the system did not open the device.
 */
public class DeviceConnection {
    /**
     * Every method except isOpened dereferences this field, so callers check isOpened first, as
     * CdcAcmSerialPort.open does.
     */
    final UsbDeviceConnection connection;

    public DeviceConnection(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public boolean isOpened() {
        return connection != null;
    }

    public String getSerial() {
        return connection.getSerial();
    }

    public boolean claimInterface(UsbInterface usbInterface) {
        // force=true makes the system detach any kernel driver holding the interface.
        return connection.claimInterface(usbInterface, true);
    }

    public boolean releaseInterface(UsbInterface usbInterface) {
        return connection.releaseInterface(usbInterface);
    }

    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int timeout) {
        // The data length comes from the buffer; a null buffer gives length 0, which is a request
        // with no data stage.
        return connection.controlTransfer(requestType, request, value, index, buffer,
                buffer == null ? 0 : buffer.length, timeout);
    }

    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return connection.bulkTransfer(endpoint, buffer, length, timeout);
    }

    public void close() {
        connection.close();
    }
}
