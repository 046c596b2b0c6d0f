package ru.seltano.app.net;

import java.io.IOException;
import java.net.SocketException;

/**
 * Byte transport used by callers for reads, writes and timeouts; SocketConnection implements it
 * over a TCP socket.
 */
public interface Connection {

    void close() throws IOException;

    void setTimeout(int timeout) throws SocketException;

    void write3(byte[] buffer) throws IOException;

    void write2(byte[] buffer, int offset, int count) throws IOException;

    int read3(byte[] buffer) throws IOException;

    int read2(byte[] buffer, int offset, int count) throws IOException;

    void flush2() throws IOException;
}
