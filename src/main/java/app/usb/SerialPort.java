package app.usb;

import java.io.IOException;

import app.usb.serial.io.DeviceConnection;

/**
 * One serial port of a USB device.
 */
public interface SerialPort {

    void open(DeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Returns the number of bytes read, 0 when nothing came in time. A zero timeout does not
     * block.
     */
    int read(byte[] buffer, int timeout) throws IOException;

    int write(byte[] buffer, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDtr(boolean state) throws IOException;

    void setRts(boolean state) throws IOException;

    boolean isCts() throws IOException;

    boolean isDsr() throws IOException;

    boolean isRi() throws IOException;

    boolean isCd() throws IOException;

    boolean isOpen() throws IOException;

    boolean isBusy() throws IOException;

    boolean isTransferable(boolean connectivityMode, boolean rs232Mode) throws IOException;

    String getDeviceName();

    int getPortNumber();
}
