/*
 * Stand-in for a TCP channel routed over the PPP link: see PppSession.
 */
package app.ppp;

import java.io.IOException;
import java.net.SocketException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltano.app.net.Connection;

public class LoopbackChannel implements Connection {
    /** Routes waiting for the running session to open them. */
    public static final Queue<Route> pendingRoutes = new ConcurrentLinkedQueue<>();

    public volatile boolean open = false;
    volatile Connection connection;

    public static class Route {
        public LoopbackChannel channel;
        public final Endpoint endpoint = new Endpoint();
    }

    public static class Endpoint {
        /** 0 means the peer at the other end of the link. */
        public int ip;
        public int port;
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void setTimeout(int timeout) throws SocketException {
        connection.setTimeout(timeout);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        connection.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        connection.write(buffer, offset, count);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return connection.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return connection.read(buffer, offset, count);
    }

    @Override
    public void flush() throws IOException {
        connection.flush();
    }
}
