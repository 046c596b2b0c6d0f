/*
 * Feeds ProtocolHandler the terminal's host-channel requests through handleMessage and reads the
 * frames it answers with from Line, an in-memory Connection. XCOMMC opens a TCP connection to
 * host:port followed by a value after the semicolon. XDATA frames carry bytes to that socket, data
 * the server sends back comes as XDATAP frames, and XCOMMD closes the link. Each reply starts with
 * HEADER and a two-character length of the body. A loopback ServerSocket plays the bank, and
 * tearDown stops the handler's worker before closing it. One test also reads a long frame with
 * SocketClient to show that its raw two-byte length is read whole.
 */
package ru.seltano.mm.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ru.seltano.app.net.Connection;

/** The app's side of the host channel: the event and data frames ProtocolHandler answers with. */
public class ProtocolHandlerTest {
    /**
     * Twelve characters; with the two-character length after them, every frame ProtocolHandler
     * writes begins here.
     */
    static final String HEADER = "700000000042";

    /** The terminal's end of the line: frames the app writes, and one message to read. */
    static class Line implements Connection {
        /**
         * A blocking queue, since bank data reaches it from the handler's worker while the test
         * thread waits in next.
         */
        final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
        /**
         * Empty unless a test sets it, so reads return -1 at once.
         */
        ByteArrayInputStream toRead = new ByteArrayInputStream(new byte[0]);

        public void close() {}
        public void setTimeout(int timeout) {}
        public void write(byte[] buffer) { written.add(buffer); }
        /**
         * Copies the written range, so each queued frame keeps the bytes it had whatever the
         * writer does with its array next.
         */
        public void write(byte[] buffer, int offset, int count) { written.add(Arrays.copyOfRange(buffer, offset, offset + count)); }
        public int read(byte[] buffer) { return read(buffer, 0, buffer.length); }
        public int read(byte[] buffer, int offset, int count) { return toRead.read(buffer, offset, count); }
        public void flush() {}

        String next() throws InterruptedException {
            // Waits up to five seconds for a frame and gives null if none came. ISO-8859-1 maps
            // each byte to one char from 0 to 255, so raw length bytes can be read back as chars.
            byte[] frame = written.poll(5, TimeUnit.SECONDS);
            return frame == null ? null : new String(frame, StandardCharsets.ISO_8859_1);
        }
    }

    final Line line = new Line();
    /**
     * HEADER plus 00 makes the 14-byte header; the replies below show the handler's own lengths in
     * the place of the 00.
     */
    final ProtocolHandler handler = new ProtocolHandler(line, (HEADER + "00").getBytes(StandardCharsets.US_ASCII));
    ServerSocket bank;

    @After
    public void tearDown() throws IOException {
        // Stops the relay worker before the bank socket closes.
        handler.stopWorker();
        if (bank != null) bank.close();
    }

    int handle(String message) {
        // ISO-8859-1 keeps each char as one byte. The result is 1 for a request taken and 0 for
        // one refused; a failed connect still gives 1.
        return handler.handleMessage(message.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void connectRelayBothWaysAndDisconnect() throws Exception {
        // A loopback listener with backlog 1 on a free port; the connect is accepted below before
        // data goes through.
        bank = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        assertEquals(1, handle("XCOMMC127.0.0.1:" + bank.getLocalPort() + ";2000"));
        // 0E is hex 14, the length of XEVNTA00000001; the same event answers XCOMMD at the end.
        assertEquals(HEADER + "0EXEVNTA00000001", line.next());
        try (Socket socket = bank.accept()) {
            socket.setSoTimeout(5000);
            // the second right after the first: neither is lost
            assertEquals(1, handle("XDATAP00000001;AUTH 100\n"));
            assertEquals(1, handle("XDATAP00000001;AUTH 200\n"));
            // Each AUTH line is 9 bytes, so both together are 18, and readFully blocks until all
            // have come.
            byte[] request = new byte[18];
            new DataInputStream(socket.getInputStream()).readFully(request);
            assertEquals("AUTH 100\nAUTH 200\n", new String(request, StandardCharsets.US_ASCII));

            OutputStream out = socket.getOutputStream();
            out.write("00 123456".getBytes(StandardCharsets.US_ASCII));
            // 18 is hex 24: 15 for XDATAP00000001; plus 9 for the bank's answer.
            assertEquals(HEADER + "18XDATAP00000001;00 123456", line.next());

            // 300 bytes back: past 255, the length goes as two raw bytes
            byte[] longAnswer = new byte[300];
            Arrays.fill(longAnswer, (byte) 'a');
            out.write(longAnswer);
            StringBuilder relayed = new StringBuilder();
            while (relayed.length() < 300) {
                String frame = line.next();
                // A first length char below '0' can't be a hex digit, so the length is two raw
                // bytes, high first: a 315-byte body is bytes 1 and 59, 1 * 256 + 59. Otherwise it
                // is two hex digits, so 18 is 24.
                int length = frame.charAt(12) < '0' ? frame.charAt(12) * 256 + frame.charAt(13) : Integer.parseInt(frame.substring(12, 14), 16);
                assertEquals(frame.length() - 14, length);
                // The answer may come back in several frames, so each frame's payload after the 29
                // characters of header and prefix is appended until all 300 are in.
                relayed.append(frame.substring(14 + "XDATAP00000001;".length()));
            }
            assertEquals(new String(longAnswer, StandardCharsets.US_ASCII), relayed.toString());
        }
        assertEquals(1, handle("XCOMMD"));
        assertEquals(HEADER + "0EXEVNTA00000001", line.next());
    }

    @Test
    public void longFrameFromTheTerminalIsReadWholeAndRelayed() throws Exception {
        // 400 bytes of payload after a 15-character prefix give a 415-byte body, more than two hex
        // digits can hold.
        byte[] data = ("XDATAP00000001;" + "b".repeat(400)).getBytes(StandardCharsets.US_ASCII);
        byte[] message = Arrays.copyOf((HEADER + "__").getBytes(StandardCharsets.US_ASCII), 14 + data.length);
        // 415 is 0x19F, so the bytes are 1 and then (byte) 415, which is 159 unsigned.
        message[12] = (byte) (data.length >> 8);
        message[13] = (byte) data.length;
        System.arraycopy(data, 0, message, 14, data.length);
        line.toRead = new ByteArrayInputStream(message);
        SocketClient client = new SocketClient(line);
        // What readResponse returns begins with the 70 of HEADER and parses as n0, and lastBuffer
        // holds the full 415-byte body.
        assertEquals(Command.n0, Command.parse(client.readResponse()));
        assertArrayEquals(data, client.lastBuffer);

        bank = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        handle("XCOMMC127.0.0.1:" + bank.getLocalPort() + ";2000");
        line.next();
        try (Socket socket = bank.accept()) {
            // The body read by SocketClient is passed on as is, and the bank receives the 400
            // bytes after the semicolon.
            handler.handleMessage(client.lastBuffer);
            byte[] received = new byte[400];
            new DataInputStream(socket.getInputStream()).readFully(received);
            assertEquals("b".repeat(400), new String(received, StandardCharsets.US_ASCII));
        }
    }

    @Test(timeout = 20000)
    public void moreThanSixteenKilobytesGoEachWay() throws Exception {
        bank = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        handle("XCOMMC127.0.0.1:" + bank.getLocalPort() + ";2000");
        line.next();
        try (Socket socket = bank.accept()) {
            // to the bank: two pieces to go on, then the end
            handle("XDATAB00000001;" + "c".repeat(10000));
            handle("XDATAB00000001;" + "d".repeat(10000));
            handle("XDATAE00000001;e");
            byte[] received = new byte[20001];
            // The bank receives 10000 + 10000 + 1 = 20001 bytes, in the order sent.
            new DataInputStream(socket.getInputStream()).readFully(received);
            assertEquals("c".repeat(10000) + "d".repeat(10000) + "e", new String(received, StandardCharsets.US_ASCII));

            // from the bank, at once
            socket.getOutputStream().write("f".repeat(50000).getBytes(StandardCharsets.US_ASCII));
            // Payloads are gathered until all 50000 bytes have come, however many frames the
            // worker uses.
            StringBuilder relayed = new StringBuilder();
            while (relayed.length() < 50000) {
                relayed.append(line.next().substring(14 + "XDATAP00000001;".length()));
            }
            assertEquals("f".repeat(50000), relayed.toString());
        }
    }

    @Test(timeout = 20000)
    public void refusedConnectionIsAnErrorEvent() throws Exception {
        // Port 1 refuses the connection; handleMessage still returns 1, and the terminal gets an N
        // event. 1F is hex 31: 15 for the prefix plus 16 for the text.
        assertEquals(1, handle("XCOMMC127.0.0.1:1;200"));
        assertEquals(HEADER + "1FXEVNTN00000001;Bad alloc in new", line.next());
        // An address without a port gives the same event.
        assertEquals(1, handle("XCOMMC127.0.0.1;200")); // no port
        assertEquals(HEADER + "1FXEVNTN00000001;Bad alloc in new", line.next());
    }

    @Test
    public void unreadableRequestsAreRefused() throws Exception {
        // A request not starting with X gives 0 and event 00000006; 19 is hex 25, the prefix plus
        // 10 for the text.
        assertEquals(0, handle("YCOMMC127.0.0.1:1;200"));
        assertEquals(HEADER + "19XEVNTN00000006;Not parsed", line.next());
        // An X request whose name the handler doesn't know gives 0 and event 00000007; 31 is hex
        // 49, 15 plus 34 for the text.
        assertEquals(0, handle("XABCDC"));
        assertEquals(HEADER + "31XEVNTN00000007;Unfamiliar request - not processed", line.next());
        assertEquals(0, handle("XFILES/tmp/x;"));
        assertEquals(HEADER + "31XEVNTN00000007;Unfamiliar request - not processed", line.next());
    }
}
