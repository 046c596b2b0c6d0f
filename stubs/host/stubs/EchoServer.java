/*
 * Stand-in for NetworkActivity's test server, a server that can't be had: it answers each line
 * with the line's length and the line reversed.
 *
 * java -cp target/test-classes stubs.EchoServer PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one loopback connection at a time, on the caller's thread from main or on a daemon thread
 * from start; closing the returned socket ends its loop.
 */
public class EchoServer {

    public static void main(String[] args) throws IOException {
        listen(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
    }

    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> listen(server), "echo");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    static void listen(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = socket.getOutputStream();
                String line;
                while ((line = in.readLine()) != null) {
                    out.write(("echo " + line.length() + " " + new StringBuilder(line).reverse() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("echo: " + e.getMessage());
                }
            }
        }
    }
}
