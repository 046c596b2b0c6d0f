/*
 * Sends text commands over a Connection and reads framed replies back. readResponse reads a
 * fixed-size header, takes the body length from it, then reads the body. For n0 replies it keeps
 * the raw header and body, and sendCommand appends that kept body to the next n0 command it sends.
 */
package ru.seltano.mm.logic;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import ru.seltano.app.net.Connection;
import ru.seltano.app.net.SocketConnection;

public class SocketClient {
    final Connection transport;
    final Charset charset;
    byte[] lastBuffer = null;
    byte[] lastRaw = null;

    public SocketClient(Connection transport) {
        this.transport = transport;
        this.charset = Charset.forName("windows-1251");
    }

    /**
     * Connects to a test host, sends one fixed command and prints the reply.
     */
    public static void main(String[] args) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress("test-server.example", 5555));
        SocketClient client = new SocketClient(new SocketConnection(socket));
        client.sendCommand("1A001999990018814918940011000000000123");
        String resp = client.readResponse();
        System.out.print(resp);
    }

    String readResponse() {
        String result = null;
        byte[] buffer = new byte[Command.headerSize()];
        Command status = Command.Unknown;
        try {
            transport.read(buffer);
            int length;
            String answer = new String(buffer, charset);
            // An n0 header whose byte 12 is below '0' carries a two-byte binary length, so bytes
            // 0x01 and 0x3B give 315. Any other header ends in hex digits that are parsed as the
            // length.
            if (!Command.n0.matches(answer) || buffer[12] >= '0') {
                length = Integer.parseInt(answer.substring(Command.headerSize() - Command.lengthFieldSize()), 16);
            } else {
                length = 256 * buffer[12] + (buffer[13] & 0xff);
            }
            if (length > 0) {
                // Switches to the data timeout before reading the body.
                transport.setTimeout(Timeout.TOData.getValue());
                byte[] response = new byte[length];
                transport.read(response);
                lastRaw = null;
                lastBuffer = null;
                if (Command.n0.matches(answer)) {
                    lastRaw = buffer;
                    lastBuffer = response;
                    // The returned text shows at most 27 body characters for n0; the full body
                    // stays in lastBuffer.
                    length = 27 > length ? length : 27;
                    result = answer + new String(response, 0, length, charset);
                } else {
                    result = answer + new String(response, charset);
                }
            } else result = answer;
        } catch (NumberFormatException | IOException ignored) {}
        return result;
    }

    /**
     * Returns Unknown for an unparsable or too short command and null when writing fails. Byte
     * counts use command.length(), which matches the encoded length because windows-1251 uses one
     * byte per character.
     */
    Command sendCommand(String command) {
        Command result = Command.parse(command);
        if (result != Command.Unknown && command.length() >= Command.headerSize())
            try {
                // n0 resends the body of the last n0 reply after the command text, so an earlier
                // n0 response must have set lastBuffer.
                if (Command.n0 == result) {
                    byte[] buffer = new byte[command.length() + lastBuffer.length];
                    System.arraycopy(command.getBytes(charset), 0, buffer, 0, command.length());
                    System.arraycopy(lastBuffer, 0, buffer, command.length(), lastBuffer.length);

                    transport.write(buffer);
                } else {
                    transport.write(command.getBytes(charset));
                }
                transport.flush();
            } catch (IOException e) {
                result = null;
            }
        else result = Command.Unknown;
        return result;
    }
}
