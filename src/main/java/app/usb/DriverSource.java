package app.usb;

import java.util.List;

import app.usb.serial.io.UsbDeviceChannel;

/**
 * Serial port driver scanner, retrieving {@link SerialPort} list from USB device.
 *
 */
public interface DriverSource {

    /**
     * The channel the drivers were built from. UsbConnection uses the first driver, so the list
     * must not be empty.
     */
    UsbDeviceChannel getDeviceInfo();

    /**
     * Gets all available {@link SerialPort}(s) on this {@link UsbDeviceChannel}(s) of this
     * scanner driver.
     *
     * @return result list
     */
    List<SerialPort> getDrivers();
}
