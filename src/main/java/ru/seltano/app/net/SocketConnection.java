/*
 * Wraps a connected TCP socket as a Connection with Nagle's algorithm turned off, passing each
 * read and write straight to the socket's streams. connect keeps calling connectOnce until one
 * attempt succeeds or the total time budget is spent, and connectOnce closes a socket whose
 * connect failed before rethrowing.
 */
package ru.seltano.app.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection implements Connection {
    final Socket socket;

    public SocketConnection(Socket socket) throws SocketException {
        this.socket = socket;

        // TCP_NODELAY makes small writes go out at once instead of waiting to be coalesced.
        if (!socket.getTcpNoDelay()) {
            this.socket.setTcpNoDelay(true);
        }
    }

    public static Connection connect(InetSocketAddress inet, int timeout) throws IOException {
        long startTime = System.currentTimeMillis();
        long elapsed = 0;

        while (true) { // retry until the timeout is reached
            // Each attempt gets only the time left; with timeout 3000 and a first failure after
            // 1200 ms, the next attempt gets 1800 ms.
            int remaining = timeout - (int) elapsed;

            try {
                return connectOnce(inet, remaining);
            } catch (IOException e) {
                // Failures that return quickly, such as a refused connection, retry immediately
                // with no pause until elapsed reaches timeout; the last exception then propagates.
                elapsed = System.currentTimeMillis() - startTime;

                if (elapsed >= timeout) {
                    throw e;
                }
            }
        }
    }

    public static Connection connectOnce(InetSocketAddress inet, int timeout) throws IOException {
        Socket socket = new Socket();

        try {
            socket.connect(inet, timeout);
        } catch (Exception e) {
            socket.close();
            throw e;
        }

        return new SocketConnection(socket);
    }

    @Override
    public void close() throws IOException {
        // Closing an already closed connection does nothing.
        if (socket != null && !isClosed()) {
            socket.close();
        }
    }

    @Override
    public void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        socket.getOutputStream().write(buffer, offset, count);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // Returns -1 at end of stream.
        return socket.getInputStream().read(buffer, offset, count);
    }

    @Override
    public void flush() throws IOException {
        socket.getOutputStream().flush();
    }

    /**
     * Returns -1 when the input stream cannot be obtained, unlike 0, which means nothing is
     * buffered yet.
     */
    public int available() {
        try {
            return socket.getInputStream().available();
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }
}
