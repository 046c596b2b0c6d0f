/*
 * A byte-stream connection contract covering reads, writes, flush, close and a read timeout,
 * implemented over a TCP socket by SocketConnection.
 */
package ru.seltano.app.net;

import java.io.IOException;
import java.net.SocketException;

public interface Connection {

    void close() throws IOException;

    void setTimeout(int timeout) throws SocketException;

    void write(byte[] buffer) throws IOException;

    void write(byte[] buffer, int offset, int count) throws IOException;

    int read(byte[] buffer) throws IOException;

    int read(byte[] buffer, int offset, int count) throws IOException;

    void flush() throws IOException;
}
