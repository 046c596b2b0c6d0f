/*
 * Thin wrapper over a UsbDevice that exposes only what the drivers need: its name, id and
 * interfaces, each call delegated unchanged.
 */
package app.usb.serial.io;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * The USB device a serial driver is built from.
 */
public class UsbDeviceChannel {
    /**
     * Package-visible, so other classes in this package can reach the device itself.
     */
    final UsbDevice device;

    public UsbDeviceChannel(UsbDevice device) {
        this.device = device;
    }

    public String getDeviceName() {
        return device.getDeviceName();
    }

    public int getDeviceId() {
        return device.getDeviceId();
    }

    public int getInterfaceCount() {
        return device.getInterfaceCount();
    }

    public UsbInterface getInterface(int index) {
        return device.getInterface(index);
    }
}
