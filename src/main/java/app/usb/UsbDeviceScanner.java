/*
 * Wraps one USB device as a driver source that offers exactly one serial port, a CdcAcmSerialPort
 * numbered 0.
 */
package app.usb;

import java.util.Collections;
import java.util.List;

import app.usb.serial.io.UsbDeviceChannel;

/**
 * The terminal's USB line is a CDC-ACM device with one serial port.
 */
public class UsbDeviceScanner implements DriverSource {
    private final UsbDeviceChannel deviceInfo;
    private final List<SerialPort> drivers;

    public UsbDeviceScanner(UsbDeviceChannel deviceInfo) {
        this.deviceInfo = deviceInfo;
        // Built once, so every getDrivers call returns the same port object with its open state;
        // the singleton list cannot be changed.
        this.drivers = Collections.<SerialPort>singletonList(new CdcAcmSerialPort(deviceInfo, 0));
    }

    @Override
    public UsbDeviceChannel getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public List<SerialPort> getDrivers() {
        return drivers;
    }
}
