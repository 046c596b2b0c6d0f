/*
 * Runs a framed request/response link over one USB serial port. The constructor picks a device,
 * takes its first driver, asks for permission when a context is supplied and opens the port. write
 * sends one payload per call using an ENQ/ACK handshake, a DLE STX … DLE ETX frame with an XOR
 * check byte, NAK retries and a closing EOT. read waits for the peer's ENQ, answers ACK, collects
 * and checks one frame, then hands its payload out across as many calls as needed. Both share the
 * busy flag taken by acquireLock, and collisionFlag lets write pass a peer's ENQ over to read.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Properties;

import app.usb.serial.io.UsbDeviceChannel;
import ru.seltano.mm.logger.Logger;

/**
 * Класс, представляющий USB канал связи
 */

public class UsbConnection implements ru.seltano.app.net.Connection {
    /**
     * Handshake and framing bytes shared by read and write. They are static and not final, so one
     * assignment would change them for every instance.
     */
    static byte STX = 0x2;
    static byte ETX = 0x3;
    static byte EOT = 0x4;
    static byte ENQ = 0x5;
    static byte ACK = 0x6;
    static byte DLE = 16;
    static byte NAK = 0x15;
    static private void logMessage(String message) {
        Logger.e("COMUSB", message);
    }
    /**
     * buffer holds one received frame: writePos is the end of the stored bytes and readPos is the
     * next payload byte to hand out. Unread payload survives between read calls.
     */
    int readPos = 0;
    int writePos = 0;
    byte[] buffer = new byte[64 * 1024];
    /**
     * Stays null when no device matches in the constructor.
     */
    SerialPort driver;

    public UsbConnection(UsbManager usbManager, Collection<UsbDevice> devicesFound, Properties connProps) {
        int i;

        for (i = 0; i < 256; i++) {
            buffer[i] = 0;
        }

        // A null collection means every device the manager currently lists.
        if (devicesFound == null) {
            //Возьмем весь список
            devicesFound = usbManager.getDeviceList().values();
        }

        for (UsbDevice v : devicesFound) {
            // Any device is taken when it is the only one in the collection; otherwise only the
            // device with this vendor/product pair qualifies. The break below makes the first
            // match the only one used.
            if (devicesFound.size() == 1 || ((v.getVendorId()) == 0x79B && v.getProductId() == 0x28)) {
                logMessage("STARTED");

                // Uses the first port the scanner reports. An empty list throws
                // IndexOutOfBoundsException.
                driver = new UsbDeviceScanner(new UsbDeviceChannel(v)).getDrivers().get(0);
                try {
                    // The Context comes from the "UsbContext" property; without it no permission
                    // is requested.
                    Context context = (Context) connProps.get("UsbContext");
                    // requestPermission returns at once and the receiver only logs the answer, so
                    // the code goes straight on to open the device.
                    if (!usbManager.hasPermission(v) && context != null) {
                        PermissionReceiver receiver = new PermissionReceiver();
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(PermissionReceiver.USB_PERMISSION_ACTION), 0);
                        IntentFilter filter = new IntentFilter(PermissionReceiver.USB_PERMISSION_ACTION);
                        context.registerReceiver(receiver, filter);
                        usbManager.requestPermission(v, permissionIntent);
                    }
                    driver.open(new app.usb.serial.io.DeviceConnection(usbManager
                            .openDevice(v)));
                    // 921600 baud, 8 data bits, 1 stop bit; the meaning of parity value 1 is set
                    // by the SerialPort implementation.
                    driver.setParameters(921600, 8, 1, 1);

                } catch (IOException e) {
                    logMessage("CRASHED: " + e.getMessage());
                }
                break;
            }
        }
    }


    @Override
    public void close() throws IOException {
        // If no device matched, driver is null and this throws NullPointerException.
        driver.close();
    }

    /**
     * Milliseconds that read waits for an incoming ENQ.
     */
    int timeout = 0;

    @Override
    public void setTimeout(int timeout) throws SocketException {
        logMessage("Timeout: " + timeout);
        this.timeout = timeout;
    }

    /**
     * Volatile, so a thread spinning inside acquireLock sees the zero written by releaseLock.
     */
    public volatile int busy = 0;

    /**
     * Spins in 1 ms steps until free, one thread at a time, so that the test and the set are one
     * step. Every call must be paired with releaseLock, because a second acquire without a release
     * waits forever.
     */
    synchronized void acquireLock() {
        while (busy != 0)
            SystemClock.sleep(1);
        busy = 1;
    }

    /**
     * Left unsynchronized because a waiting thread holds the monitor while it spins in
     * acquireLock; a synchronized release could never get in. No owner is checked, so any thread
     * can clear the flag.
     */
    void releaseLock() {
        busy = 0;
    }

    /**
     * Set when write reads the peer's ENQ while waiting for ACK. read then treats that byte as
     * its own ENQ.
     */
    int collisionFlag = 0;

    @Override
    public void write(byte[] data) throws IOException {
        String strWrite = "";


        int maxLog = 31;

        // Logs only payloads starting "70": up to 32 bytes whole, longer ones cut to 31 (a 40-byte
        // payload logs bytes 0–30). Arrays shorter than 2 bytes throw
        // ArrayIndexOutOfBoundsException here, before anything is sent.
        if (data[0] == '7' && data[1] == '0') {
            if (data.length <= maxLog + 1) {
                strWrite = new String(data);
            } else {
                byte[] atmp = new byte[maxLog];
                System.arraycopy(data, 0, atmp, 0, atmp.length);
                strWrite = new String(atmp);
            }
            logMessage(strWrite);
        }


        byte[] controlByte = new byte[1];
        controlByte[0] = ENQ;

        // Held for the whole exchange so read cannot take bytes belonging to this handshake;
        // finally releases it on every exit.
        acquireLock();
        try {

            driver.write(controlByte, 0);

            logMessage("write ENQ out");

            byte by[] = new byte[1];
            by[0] = 0;

            long timeOut = System.currentTimeMillis();
            int errOut = 0;


            // Each 3000 ms without ACK or EOT resends ENQ. The third timeout gives up, so at most
            // 3 ENQs go out over about 9 s.
            while (by[0] != ACK && by[0] != EOT) {
                if (System.currentTimeMillis() - timeOut > 3000) {
                    errOut++;
                    if (errOut > 2) break;
                    driver.write(controlByte, 0);
                    timeOut = System.currentTimeMillis();
                }
                if (driver.read(by, 0) == 0) SystemClock.sleep(1);
                // A peer ENQ here means both sides began sending at the same time.
                if (by[0] == ENQ) {
                    logMessage("write ENQ in. Read collision");
                    collisionFlag = 1;
                    releaseLock();
                    SystemClock.sleep(50);
                    acquireLock();
                    by[0] = 0;
                    // If the flag was cleared, read received the peer's message in the pause, so our
                    // ENQ is sent again. If the flag is still set, nobody took it and the wait goes
                    // on.
                    if (collisionFlag != 0)
                        collisionFlag = 0;
                    else {
                        driver.write(controlByte, 0);
                        timeOut = System.currentTimeMillis();
                    }
                }
            }

            // If EOT arrives or the wait gives up, no frame is sent and write returns normally,
            // just as after a delivered message.
            if (by[0] == ACK) {

                // Frame length is payload + 5. For example, payload {'7','0'} becomes 10 02 37 30
                // 10 03 07, with 0x37 ^ 0x30 = 0x07 as the check byte.
                byte[] toSend = new byte[data.length + 5];


                logMessage("write ACK in");


                int errCount = 0;
                // by[0] is preset to NAK so that a reply timeout counts as NAK. The loop stops
                // after 2 sends.
                do {
                    by[0] = NAK;

                    // XOR covers only the payload, not DLE, STX or ETX.
                    byte bcc = 0;
                    for (int i = 0; i < data.length; i++)
                        bcc ^= data[i];

                    //Кадр: DLE STX данные DLE ETX LRC
                    toSend[0] = DLE;
                    toSend[1] = STX;

                    System.arraycopy(data, 0, toSend, 2, data.length);

                    toSend[data.length + 2] = DLE;
                    toSend[data.length + 3] = ETX;
                    toSend[data.length + 4] = bcc;


                    int lenOut = driver.write(toSend, 0);
                    logMessage("write MSG out len: " + lenOut);
                    if (lenOut < 0) logMessage("Out: err" + lenOut);

                    long sentAt = System.currentTimeMillis();
                    // Waits up to 3000 ms for the single reply byte.
                    while (driver.read(by, 0) == 0) {

                        if (System.currentTimeMillis() - sentAt > 3000) break;
                        SystemClock.sleep(1);
                    }

                    logMessage("write byte in: " + by[0]);
                    errCount++;
                } while (by[0] == NAK && errCount < 2);


            }

            // EOT closes the exchange only after an ACK. After two NAKs or silence nothing more is
            // sent and no exception is raised.
            if (by[0] == ACK) {
                controlByte[0] = EOT;
                driver.write(controlByte, 0);
            }

        } finally {
            releaseLock();
        }
    }

    @Override
    public void write(byte[] data, int offset, int datalength) throws java.io.IOException {

        // Sends the slice as one frame. An offset or length outside data makes arraycopy throw
        // IndexOutOfBoundsException.
        byte[] chunk = new byte[datalength];
        System.arraycopy(data, offset, chunk, 0, datalength);
        write(chunk);
    }


    @Override
    public int read(byte[] arrayToRead) throws IOException {

        return read(arrayToRead, 0, arrayToRead.length);

    }

    /**
     * Nothing is queued on the way out, because write finishes the whole exchange before it
     * returns.
     */
    @Override
    public void flush() throws IOException {
    }

    /**
     * Returns the number of payload bytes copied, 0 when no frame was taken, or -1 on an
     * IOException during a new exchange.
     */
    @Override
    public int read(byte[] arrRead, int offset, int lenRead) throws IOException {

        //обязательно заполненный буфер помним, но вычитываем 1 раз
        int res = lenRead;
        // Unread payload from an earlier frame is served first, without touching the device.
        if (writePos > readPos) {

            // The copy is capped at what is left. For example, 10 bytes left with 40 requested
            // returns 10.
            if (readPos + lenRead > writePos) {
                logMessage("read ERR: not enough " + (writePos - readPos) + " req " + lenRead);
                res = writePos - readPos;
            }

            System.arraycopy(buffer, readPos, arrRead, offset, res);
            readPos += res;
        } else {
            try {
                writePos = 0;


                byte[] by = new byte[1];
                by[0] = 0;

                long timeOut = System.currentTimeMillis();

                // Each pass takes the lock and keeps it only on ENQ. A timeout break also keeps
                // it, and the release after the catch clears it in every case. With timeout 0 the
                // loop ends once a millisecond has passed.
                while (by[0] != ENQ) {
                    acquireLock();
                    if (System.currentTimeMillis() - timeOut > timeout) break;
                    int code = driver.read(by, 0);

                    // Takes the ENQ that write read during a collision and clears the flag, which
                    // tells write to resend its own ENQ later.
                    if (collisionFlag != 0) {
                        by[0] = ENQ;
                        collisionFlag = 0;
                    }
                    if (by[0] != ENQ) releaseLock();

                    if (code == 0) {
                        SystemClock.sleep(1);
                    }
                }

                if (by[0] == ENQ) {

                    byte[] iBuffer = new byte[4096];

                    byte[] controlByte = new byte[1];
                    controlByte[0] = ACK;
                    driver.write(controlByte, 0);
                    logMessage("read ACK out");
                    // Payload is assumed to start at index 2, right after DLE STX at indexes 0 and
                    // 1.
                    readPos = 2;


                    int lastDLE = 0;


                    boolean frameTaken = false;
                    int lrc;
                    long lastActivity = System.currentTimeMillis();
                    int errCount = 0;
                    // Ends 3000 ms after the last activity; a partial chunk shrinks this window
                    // below.
                    while (!frameTaken && (System.currentTimeMillis() - lastActivity) <= 3000) {

                        int len = driver.read(iBuffer, 0);
                        if (len == 0) {
                            SystemClock.sleep(1);
                            continue;
                        }


                        // A lone EOT means the peer stopped; the partial frame is dropped after
                        // the loop.
                        if (len == 1 && iBuffer[0] == EOT) {
                            break;
                        }


                        // A lone ENQ means the peer restarted. It is acknowledged again and the
                        // collected bytes are discarded.
                        if (len == 1 && iBuffer[0] == ENQ) {
                            controlByte = new byte[1];
                            controlByte[0] = ACK;
                            writePos = 0;
                            driver.write(controlByte, 0);
                            lastActivity = System.currentTimeMillis();
                            continue;
                        }

                        if (len > 0) {

                            // The frame must fit in the 64 KiB buffer; otherwise it is dropped.
                            if (len > buffer.length - writePos) {
                                logMessage("read ERR: frame exceeds buffer " + buffer.length);
                                writePos = 0;
                                break;
                            }

                            System.arraycopy(iBuffer, 0, buffer, writePos, len);
                            writePos += len;

                            logMessage("read len: " + len);

                            lastDLE = 0;


                            // 6 bytes is the smallest frame with one payload byte: DLE STX x DLE
                            // ETX check.
                            if (writePos > 5) {
                                // readPos steps forward until the byte two before it is DLE or the
                                // byte before it is STX; for a frame starting DLE STX it stays at
                                // 2.
                                while (readPos < writePos && buffer[readPos - 2] != DLE && buffer[readPos - 1] != STX) {
                                    readPos += 1;
                                }

                                // Scanning back from writePos - 3 keeps the check byte at lastDLE
                                // + 2 inside the received data. Index 0 is never tested, and the
                                // last DLE ETX pair wins.
                                for (int i = writePos - 3; i > 0; i--) {
                                    if (buffer[i] == DLE && buffer[i + 1] == ETX) {
                                        lastDLE = i;
                                        break;
                                    }
                                }
                                logMessage("read pos: " + readPos + " pse: " + lastDLE);
                            }

                            if (lastDLE > 0) {
                                // Diagnostic only. For a payload starting "70" with "XDATA" at
                                // offsets 14–18, it compares a declared length with the real one
                                // and logs the buffer on a mismatch.
                                if (readPos + 18 < writePos && buffer[readPos] == '7' && buffer[readPos + 1] == '0') {
                                    if (buffer[readPos + 14] == 'X' && buffer[readPos + 15] == 'D' && buffer[readPos + 16] == 'A' && buffer[readPos + 17] == 'T' && buffer[readPos + 18] == 'A') {
                                        if (buffer[readPos + 12] < '0') {
                                            // Big-endian length from offsets 12–13. Bytes 0x00
                                            // 0x20 give 32, which matches when DLE ETX lies 46
                                            // bytes after readPos.
                                            int iLenPacket = buffer[readPos + 12] * 256 + (buffer[readPos + 13] & 0x000000FF);
                                            if (iLenPacket + 14 != lastDLE - readPos) {
                                                byte[] aLog = new byte[writePos];
                                                System.arraycopy(buffer, 0, aLog, 0, writePos);
                                                logMessage(new String(aLog));
                                                logMessage("Len Data: " + iLenPacket);
                                            }
                                        }
                                    }
                                }

                                // XOR over the payload, compared with the byte after DLE ETX, the
                                // same way write builds its check byte.
                                lrc = 0x0;
                                for (int i = readPos; i < lastDLE; i++) {
                                    lrc = lrc ^ buffer[i];
                                }

                                if (lrc == buffer[lastDLE + 2]) {
                                    controlByte = new byte[1];
                                    controlByte[0] = ACK;
                                    driver.write(controlByte, 0);
                                    logMessage("read lrc ACK out");
                                    frameTaken = true;

                                    // The whole buffer is logged when the frame did not start at
                                    // index 0 or bytes follow the check byte.
                                    if (readPos != 2 || writePos > lastDLE + 3) {
                                        byte[] aLog = new byte[writePos];
                                        System.arraycopy(buffer, 0, aLog, 0, writePos);
                                        logMessage(new String(aLog));
                                    }

                                    logMessage("read Msg len: " + (lastDLE - readPos));

                                    // Cutting writePos at lastDLE drops DLE ETX and the check byte
                                    // from the stored payload. With a 100-byte payload and lenRead
                                    // 40, 40 bytes are returned and 60 stay for later calls.
                                    writePos = lastDLE;
                                    res = Math.min(lenRead, writePos - readPos);
                                    System.arraycopy(buffer, readPos, arrRead, offset, res);
                                    readPos += res;

                                    break;
                                }

                                // The first two mismatches send NAK and wait for a resend; the
                                // third gives up and drops the frame.
                                errCount++;
                                if (errCount > 2) break;

                                writePos = 0;

                                controlByte = new byte[1];
                                controlByte[0] = NAK;
                                driver.write(controlByte, 0);

                                lastDLE = 0;
                                lastActivity = System.currentTimeMillis();

                            } else {
                                // No frame end yet, so only 500 ms more are allowed for the rest.
                                lastActivity = System.currentTimeMillis() - 2500;
                            }
                        }
                    }
                    // A frame that was not taken (third bad check byte, EOT or timeout before its
                    // end) is dropped.
                    if (!frameTaken) writePos = 0;
                }

                // After a taken frame, waits up to 3000 ms for the peer's EOT and discards any
                // other bytes.
                if (writePos > 1) {
                    long timeAcq = System.currentTimeMillis();
                    while ((by[0] != EOT) && (System.currentTimeMillis() - timeAcq) <= 3000) {
                        if (driver.read(by, 0) == 0) SystemClock.sleep(1);
                    }
                } else {
                    writePos = 0;
                    res = 0;
                }
            } catch (IOException e) {
                logMessage("<<X: " + e.getMessage());
                res = -1;
            }
            // Releases the lock held since the ENQ, the timeout break or the failed read.
            releaseLock();
        }

        // Once every byte is handed out, the next call starts a new exchange instead of serving
        // stale data.
        if (readPos >= writePos) {
            //Буфер прочитан, очищаем
            writePos = 0;
        }

        return res;
    }

}
