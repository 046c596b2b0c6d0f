/*
 * Base for serial port drivers that holds what they share: the USB channel and port index given at
 * construction, the connection a subclass sets, one lock each for reading and writing, and a read
 * and a write buffer. I/O, line control and status queries stay abstract. The base supplies buffer
 * resizing under the matching lock, the device name taken from the connection, the port number and
 * a descriptive string.
 */
package app.usb;

import java.io.IOException;

import app.usb.serial.io.DeviceConnection;
import app.usb.serial.io.UsbDeviceChannel;

/**
 * Common functionality for {@link SerialPort} implementations.
 */
abstract class AbstractSerialPort implements SerialPort {

    /**
     * The base buffer size.
     */
    public static final int READ_BUFFER_SIZE = 32768;

    /**
     * The base buffer size.
     */
    public static final int WRITE_BUFFER_SIZE = 16384;

    protected final UsbDeviceChannel deviceInfo;
    protected final int portNumber;

    /**
     * Null until a subclass assigns it. getDeviceName reads the serial from here, so it needs this
     * set first.
     */
    protected DeviceConnection connection = null;

    /**
     * Each lock guards the replacement of its own buffer in the matching set…BufferSize method.
     */
    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();

    protected byte[] readBuffer;
    protected byte[] writeBuffer;

    /**
     * Creates a new serial port.
     */
    public AbstractSerialPort(final UsbDeviceChannel deviceInfo, final int portNumber) {

        this.deviceInfo = deviceInfo;
        this.portNumber = portNumber;
        // Buffers start at 32768 bytes for reading and 16384 for writing until resized.
        this.readBuffer = new byte[READ_BUFFER_SIZE];
        this.writeBuffer = new byte[WRITE_BUFFER_SIZE];

    }

    @Override
    public abstract int read(final byte[] buffer, int timeout) throws IOException;

    @Override
    public abstract void close() throws IOException;

    /**
     * An equal size keeps the current array and its contents. Any other size swaps in a new
     * zero-filled array and drops what the old one held. A negative size throws
     * NegativeArraySizeException.
     */
    public final void setReadBufferSize(final int bufferSize) {
        synchronized (readLock) {
            if (bufferSize == readBuffer.length) {
                return;
            }
            readBuffer = new byte[bufferSize];
        }
    }

    @Override
    public abstract void setParameters(final int baudRate, final int dataBits, final int stopBits, final int parity)
            throws IOException;

    @Override
    public abstract void open(final DeviceConnection connection)
            throws IOException;

    @Override
    public abstract void setDtr(boolean state)
            throws IOException;

    @Override
    public boolean isTransferable(final boolean connectivityMode, final boolean rs232Mode) throws IOException {
        // Ignores the device and decides from the flags alone: (false, false) gives true, and any
        // true flag gives false.
        return !connectivityMode && !rs232Mode;
    }

    @Override
    public abstract int write(final byte[] buffer, final int timeout)
            throws IOException;

    public final void setWriteBufferSize(final int bufferSize) {
        synchronized (writeLock) {
            if (bufferSize == writeBuffer.length) {
                return;
            }
            writeBuffer = new byte[bufferSize];
        }
    }

    @Override
    public abstract void setRts(boolean state)
            throws IOException;

    @Override
    public abstract boolean isOpen() throws IOException;

    @Override
    public String getDeviceName() {
        // The name comes from the connection's serial, not from deviceInfo, unlike the name in
        // toString.
        return connection.getSerial();
    }

    @Override
    public abstract boolean isBusy() throws IOException;

    @Override
    public int getPortNumber() {
        return portNumber;
    }

    @Override
    public abstract boolean isCts() throws IOException;

    @Override
    public abstract boolean isDsr() throws IOException;

    @Override
    public abstract boolean isRi() throws IOException;

    @Override
    public abstract boolean isCd() throws IOException;

    public final UsbDeviceChannel getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public String toString() {
        // Prints as <ClassName device_name=… device_id=… port_number=N>, using the subclass's
        // simple name.
        return String.format("<%s device_name=%s device_id=%s port_number=%s>",
                getClass().getSimpleName(), deviceInfo.getDeviceName(),
                deviceInfo.getDeviceId(), portNumber);
    }
}
