/*
 * Drives a CDC-ACM USB device as one serial port. open finds the bulk IN and OUT endpoints and the
 * communication interface, claims the interfaces and keeps the connection. read and write then
 * move data by bulk transfers, while setParameters, setDtr and setRts send class control requests
 * to the control interface. The connection field doubles as the open flag: it is set only after
 * open has claimed both interfaces and cleared by close, and read, write and the control requests
 * expect it set.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

import app.usb.serial.io.DeviceConnection;
import app.usb.serial.io.UsbDeviceChannel;

/**
 * CDC-ACM serial port: data over the bulk IN and OUT endpoints, line settings and control lines
 * through class requests to the communication interface.
 */
class CdcAcmSerialPort extends AbstractSerialPort {

    static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | SerialCodes.CODE_01; // to the interface
    static final int SET_LINE_CODING = SerialCodes.FLAG_20;
    static final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * Milliseconds allowed for each control request.
     */
    static final int CONTROL_TIMEOUT = 5000;
    /**
     * A zero timeout means "do not wait": the bulk read is given this many milliseconds instead,
     * since a zero timeout blocks on the device.
     */
    static final int POLL_TIMEOUT = 5;

    /**
     * The first communication-class interface seen in open, or the data interface when the device
     * has none.
     */
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    /**
     * The last requested DTR and RTS; both go out in every control-line request, so changing one
     * resends the other as it was.
     */
    private boolean dtr = false;
    private boolean rts = false;

    CdcAcmSerialPort(UsbDeviceChannel deviceInfo, int portNumber) {
        super(deviceInfo, portNumber);
    }

    @Override
    public void open(DeviceConnection connection) throws IOException {
        if (!connection.isOpened()) {
            throw new IOException("Device not opened");
        }
        // Every interface is scanned; each bulk endpoint found, on any interface, replaces the
        // earlier one of its direction and makes its interface the data interface.
        for (int i = 0; i < deviceInfo.getInterfaceCount(); i++) {
            UsbInterface usbInterface = deviceInfo.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            }
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                dataInterface = usbInterface;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
        }
        // Both directions are needed; a device with only IN or only OUT bulk endpoints fails here,
        // before anything is claimed.
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints on " + deviceInfo.getDeviceName());
        }
        // On a single-interface device, control requests go to the data interface.
        if (controlInterface == null) {
            controlInterface = dataInterface;
        }
        if (!connection.claimInterface(controlInterface) || !connection.claimInterface(dataInterface)) {
            throw new IOException("Could not claim the interfaces of " + deviceInfo.getDeviceName());
        }
        // Stored last, so a failed open leaves isOpen false.
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        // Interfaces are released in the reverse of the claim order before the connection closes;
        // a second close throws instead of touching a null connection.
        connection.releaseInterface(dataInterface);
        connection.releaseInterface(controlInterface);
        connection.close();
        connection = null;
    }

    @Override
    public int read(byte[] buffer, int timeout) throws IOException {
        synchronized (readLock) {
            // Never asks for more than the shared readBuffer holds, so a large caller buffer still
            // gets at most one readBuffer's worth per call.
            int length = Math.min(buffer.length, readBuffer.length);
            int read = connection.bulkTransfer(readEndpoint, readBuffer, length, timeout == 0 ? POLL_TIMEOUT : timeout);
            // A timeout and a transfer error both come back as a negative count and are reported
            // as 0, so callers see "nothing came" in either case.
            if (read <= 0) {
                return 0;
            }
            System.arraycopy(readBuffer, 0, buffer, 0, read);
            return read;
        }
    }

    @Override
    public int write(byte[] buffer, int timeout) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int written;
            synchronized (writeLock) {
                // Large buffers go in chunks of at most writeBuffer's size, each under writeLock;
                // a transfer may take fewer bytes, and the loop resumes at the offset it reached.
                int length = Math.min(buffer.length - offset, writeBuffer.length);
                System.arraycopy(buffer, offset, writeBuffer, 0, length);
                written = connection.bulkTransfer(writeEndpoint, writeBuffer, length, timeout);
            }
            // A zero or negative count stops the write, naming the bytes still unsent and the
            // offset reached.
            if (written <= 0) {
                throw new IOException("Error writing " + (buffer.length - offset) + " bytes at offset " + offset);
            }
            offset += written;
        }
        return offset;
    }

    /**
     * stopBits is 1 or 2, parity 0 (none) to 4 (space), as SET_LINE_CODING takes them.
     */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Seven bytes: the baud rate in four bytes, lowest byte first, then the stop-bit code (2
        // for two stop bits, 0 for anything else), then parity and data bits.
        byte[] lineCoding = {
                (byte) (baudRate & SerialCodes.MASK_FF),
                (byte) ((baudRate >> 8) & SerialCodes.MASK_FF),
                (byte) ((baudRate >> 16) & SerialCodes.MASK_FF),
                (byte) ((baudRate >> 24) & SerialCodes.MASK_FF),
                (byte) (stopBits == 2 ? 2 : 0),
                (byte) parity,
                (byte) dataBits};
        control(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDtr(boolean state) throws IOException {
        dtr = state;
        setControlLines();
    }

    @Override
    public void setRts(boolean state) throws IOException {
        rts = state;
        setControlLines();
    }

    private void setControlLines() throws IOException {
        // The value carries DTR's bit and RTS's bit together; the request has no data stage.
        control(SET_CONTROL_LINE_STATE, (dtr ? SerialCodes.CODE_01 : 0) | (rts ? SerialCodes.CODE_02 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        // The index is the control interface's id; a negative result means the transfer failed,
        // and it becomes an IOException.
        int result = connection.controlTransfer(REQUEST_TYPE, request, value, controlInterface.getId(), data, CONTROL_TIMEOUT);
        if (result < 0) {
            throw new IOException("Control request " + request + " failed: " + result);
        }
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    /**
     * CDC-ACM reports no busy state and no modem lines here.
     */
    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isCts() {
        return false;
    }

    @Override
    public boolean isDsr() {
        return false;
    }

    @Override
    public boolean isRi() {
        return false;
    }

    @Override
    public boolean isCd() {
        return false;
    }
}
