/*
 * The terminal stand-in's end of the USB line (see TerminalUsbLine): UsbConnection's line protocol.
 * A message goes as ENQ, ACK, the frame DLE STX data DLE ETX and the XOR of the data, ACK (NAK for
 * a bad check byte, and the frame comes again), EOT. Either side may start; when both do, the
 * app gives way.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbLine implements TerminalStandIn.Link {
    static final byte STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, DLE = 16, NAK = 0x15;
    static final int WAIT = 3000;

    final BlockingQueue<Byte> fromHost = new LinkedBlockingQueue<>();
    final BlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
    volatile boolean closed = false;
    /** Set by a test: the next frame from the app, on any line, arrives with a wrong check byte. */
    public static volatile boolean corruptNextFrame = false;
    /** NAKs the terminal sent. */
    public volatile int naks = 0;

    void fromHost(byte[] buffer, int length) {
        if (corruptNextFrame && length > 2 && buffer[0] == DLE && buffer[1] == STX) {
            corruptNextFrame = false;
            buffer[length - 1] ^= 0x55;
        }
        for (int i = 0; i < length; i++) {
            fromHost.add(buffer[i]);
        }
    }

    int toHost(byte[] buffer, int length, int timeout) {
        try {
            Byte first = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null) {
                return 0;
            }
            buffer[0] = first;
            int count = 1;
            Byte next;
            while (count < length && (next = toHost.poll()) != null) {
                buffer[count++] = next;
            }
            return count;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    public void close() {
        closed = true;
    }

    /** The bytes the app has sent and the terminal has not read yet. */
    public int pending() {
        return fromHost.size();
    }

    public void write(byte... bytes) {
        for (byte b : bytes) {
            toHost.add(b);
        }
    }

    /** The next byte from the app, or -1 when none came within the wait or the line closed. */
    public int read(int wait) throws IOException {
        try {
            long until = System.currentTimeMillis() + wait;
            while (!closed && System.currentTimeMillis() < until) {
                Byte b = fromHost.poll(10, TimeUnit.MILLISECONDS);
                if (b != null) {
                    return b;
                }
            }
            return -1;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public byte[] receive() throws IOException {
        while (!closed) {
            if (read(WAIT) != ENQ) {
                continue;
            }
            write(ACK);
            byte[] data;
            while ((data = frame()) != null) {
                byte check = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    check ^= data[i];
                }
                if (check == data[data.length - 1]) {
                    write(ACK);
                    int b;
                    while ((b = read(WAIT)) != EOT && b != -1) {
                        // the app ends its message with EOT
                    }
                    return java.util.Arrays.copyOf(data, data.length - 1);
                }
                naks++;
                write(NAK);
            }
        }
        return null;
    }

    /** The data and check byte of the next frame, or null when none comes in time. */
    byte[] frame() throws IOException {
        int b, last = 0;
        while ((b = read(WAIT)) != -1 && !(last == DLE && b == STX)) {
            last = b;
        }
        if (b == -1) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        last = 0;
        while ((b = read(WAIT)) != -1 && !(last == DLE && b == ETX)) {
            data.write(b);
            last = b;
        }
        int check = read(WAIT);
        if (b == -1 || check == -1) {
            return null;
        }
        byte[] frame = data.toByteArray();
        frame[frame.length - 1] = (byte) check; // in place of the DLE before ETX
        return frame;
    }

    @Override
    public void send(byte[] message) throws IOException {
        int answer = -1;
        for (int tries = 0; tries < 3 && answer != ACK; tries++) {
            write(ENQ);
            // An ENQ from the app at the same time is a collision: the app gives way.
            while ((answer = read(WAIT)) != ACK && answer != -1) {
                // not yet the answer
            }
        }
        if (answer != ACK) {
            throw new IOException("no ACK to ENQ");
        }
        byte check = 0;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(DLE);
        frame.write(STX);
        for (byte b : message) {
            frame.write(b);
            check ^= b;
        }
        frame.write(DLE);
        frame.write(ETX);
        frame.write(check);
        for (int tries = 0; tries < 2; tries++) {
            write(frame.toByteArray());
            while ((answer = read(WAIT)) != ACK && answer != NAK && answer != -1) {
                // not yet the answer
            }
            if (answer == ACK) {
                write(EOT);
                return;
            }
        }
        throw new IOException("frame not taken");
    }
}
