/*
 * Stand-in for the bank's authorisation host, a server that can't be had. Each request line is
 * "S AMOUNT" (payment) or "R AMOUNT" (refund), in minor units; it answers "00 AUTHCODE", with a
 * code it issues, for an amount up to its limit, and "05 DECLINED" above it.
 *
 * java -cp target/test-classes stubs.BankStandIn PORT LIMIT
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class BankStandIn {
    final long limit;
    final Random random = new Random();
    /** The authorisation code it issued last. */
    public volatile String lastCode;

    public BankStandIn(long limit) {
        this.limit = limit;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("bank on port " + args[0] + ", limit " + args[1]);
        new BankStandIn(Long.parseLong(args[1])).listen(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
    }

    public ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> listen(server), "bank");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    void listen(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                PrintStream out = new PrintStream(socket.getOutputStream(), true, "US-ASCII");
                String line;
                while ((line = in.readLine()) != null) {
                    out.print(answer(line) + "\n");
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("bank: " + e.getMessage());
                }
            }
        }
    }

    String answer(String request) {
        String[] fields = request.trim().split(" ");
        if (fields.length != 2 || !fields[1].matches("\\d+") || !(fields[0].equals("S") || fields[0].equals("R"))) {
            return "30 FORMAT ERROR";
        }
        if (Long.parseLong(fields[1]) > limit) {
            return "05 DECLINED";
        }
        lastCode = String.format("%06d", random.nextInt(1_000_000));
        return "00 " + lastCode;
    }
}
