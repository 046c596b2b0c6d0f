/*
 * Stand-in for the payment terminal, a device: it speaks shared/ucs-protocol.md over TCP (main) and
 * over the USB line (UsbLine, through the TerminalUsbLine shadow). Every field is computed from the
 * request: it keeps a journal of the RRNs and authorisation codes it issues, declines an amount
 * above its limit, and asks its bank through the app's host channel when it is given one.
 *
 * java -cp target/test-classes stubs.TerminalStandIn PORT TERMINAL_ID [LIMIT [BANK_HOST:PORT]]
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Each accepted TCP connection gets a daemon thread of its own that runs serve over a TcpLink.
 * serve locks the instance for each request, so the journal, total, lastRrn and loggedIn are
 * changed by one request at a time across all links, TCP or USB. answer splits the 14-byte header
 * (code, terminal number, length) from the data and dispatches on the two-character code.
 * operation and result build the 60 answer and the 32/33 receipt lines. askBank keeps using the
 * same link for its 70 exchanges until the bank's answer holds a line end.
 */
public class TerminalStandIn {
    static final Charset CHARSET = Charset.forName("windows-1251");
    static final char ESC = 0x1B;
    static final int HEADER = 14;

    /** One message at a time each way; receive gives null when the line is closed. */
    public interface Link {
        byte[] receive() throws IOException;

        void send(byte[] message) throws IOException;
    }

    static class Entry {
        char op;
        String name;
        long amount;
        String rrn;
        String authCode;
        String responseCode;
        String message;
        String time;
        String card;
    }

    final String tid;
    final long limit;
    final String bank;
    final Random random = new Random();
    final Map<String, Entry> journal = new LinkedHashMap<>();
    public long total = 0; // the day's total, signed
    long lastRrn;
    public boolean loggedIn = false;

    /**
     * @param limit the largest amount approved, in minor units
     * @param bank  host:port of the bank, asked through the app's host channel; null for none
     */
    public TerminalStandIn(long tid, long limit, String bank) {
        this.tid = String.format("%010d", tid);
        this.limit = limit;
        this.bank = bank;
        this.lastRrn = System.currentTimeMillis() % 1_000_000_000L * 100;
    }

    public static void main(String[] args) throws IOException {
        TerminalStandIn terminal = new TerminalStandIn(Long.parseLong(args[1]),
                args.length > 2 ? Long.parseLong(args[2]) : Long.MAX_VALUE, args.length > 3 ? args[3] : null);
        System.out.println("terminal " + terminal.tid + " on port " + args[0]);
        terminal.listen(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
    }

    /** Listens on a thread of its own; closing the socket stops it. */
    public ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> listen(server), "terminal");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    void listen(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> {
                    try (Socket s = socket) {
                        serve(new TcpLink(s));
                    } catch (IOException e) {
                        System.out.println("terminal: " + e.getMessage());
                    }
                }, "terminal-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers each request on the link until it closes. */
    public void serve(Link link) throws IOException {
        byte[] request;
        while ((request = link.receive()) != null) {
            synchronized (this) {
                answer(link, new String(request, CHARSET));
            }
        }
    }

    void answer(Link link, String request) throws IOException {
        String code = request.length() >= HEADER ? request.substring(0, 2) : "";
        String data = request.length() > HEADER ? request.substring(HEADER) : "";
        if (!loggedIn && !code.equals("30")) {
            send(link, "42", "");
            return;
        }
        switch (code) {
            case "30": // login, or initialise with "2"
                loggedIn = true;
                send(link, "31", data.equals("2") ? "20" + String.format("%02d", journal.size() % 100)
                        : "1" + (journal.isEmpty() ? "0" : "1"));
                return;
            case "10":
            case "14":
                if (data.length() >= 12 && digits(data.substring(0, 12))) {
                    operation(link, code.charAt(1), code.equals("10") ? "ОПЛАТА" : "ВОЗВРАТ",
                            Long.parseLong(data.substring(0, 12)), true);
                    return;
                }
                break;
            case "1A":
            case "1B":
            case "1C":
                if (data.length() == (code.equals("1A") ? 24 : 12)) {
                    Entry entry = journal.get(data.substring(0, 12).trim());
                    if (entry == null) {
                        send(link, "41", "");
                    } else if (code.equals("1C")) {
                        send(link, "51", "");
                        result(link, 'C', entry, "ИНФОРМАЦИЯ: " + entry.name);
                    } else {
                        long amount = code.equals("1A") && digits(data.substring(12)) ? Long.parseLong(data.substring(12)) : entry.amount;
                        operation(link, code.charAt(1), "ОТМЕНА", entry.op == '4' ? amount : -amount, false);
                    }
                    return;
                }
                break;
            case "20":
            case "21": // totals; close the day
                if (data.isEmpty()) {
                    send(link, "51", "");
                    Entry day = entry(code.charAt(1), "ИТОГИ ДНЯ", Math.abs(total), "00", newAuthCode(), "ИТОГИ СОВПАЛИ");
                    result(link, day.op, day, day.name + ", ОПЕРАЦИЙ: " + journal.size());
                    if (code.equals("21")) {
                        journal.clear();
                        total = 0;
                    }
                    return;
                }
                break;
            case "22": // report, printed at once
                if (data.length() == 1 && "235".contains(data)) {
                    send(link, "32", "0ОТЧЕТ " + data + " ТЕРМИНАЛ " + tid);
                    for (Entry entry : journal.values()) {
                        send(link, "32", "0" + entry.name + " " + entry.rrn + " " + money(entry.amount));
                    }
                    send(link, "33", "0ИТОГО: " + money(total) + " ОПЕРАЦИЙ: " + journal.size());
                    return;
                }
                break;
            default:
                send(link, "40", "02НЕИЗВЕСТНЫЙ ЗАПРОС " + code);
                return;
        }
        send(link, "40", "01НЕВЕРНЫЙ ФОРМАТ ЗАПРОСА " + code);
    }

    /**
     * A payment or refund (checked against the limit, or by the bank) or a cancel; amount is
     * signed as it counts in the day's total.
     */
    void operation(Link link, char op, String name, long signed, boolean checked) throws IOException {
        long amount = Math.abs(signed);
        send(link, "51", "");
        String responseCode = "00";
        String authCode = newAuthCode();
        String message = "ОДОБРЕНО";
        if (checked && bank != null) {
            String answer = askBank(link, op == '0' ? "S" : "R", amount);
            if (answer == null) {
                return;
            }
            responseCode = answer.substring(0, 2);
            authCode = answer.substring(3);
            message = responseCode.equals("00") ? "ОДОБРЕНО БАНКОМ" : "ОТКАЗ БАНКА";
        } else if (checked && amount > limit) {
            responseCode = "05";
            message = "ОТКАЗ: СУММА ВЫШЕ ЛИМИТА";
        }
        boolean approved = responseCode.equals("00");
        Entry entry = entry(op, name, amount, responseCode, approved ? authCode : "", message);
        if (approved) {
            journal.put(entry.rrn, entry);
            total += op == '4' ? -amount : signed;
        }
        result(link, op, entry, name);
    }

    Entry entry(char op, String name, long amount, String responseCode, String authCode, String message) {
        Entry entry = new Entry();
        entry.op = op;
        entry.name = name;
        entry.amount = amount;
        entry.rrn = String.format("%012d", ++lastRrn % 1_000_000_000_000L);
        entry.responseCode = responseCode;
        entry.authCode = authCode;
        entry.message = message;
        entry.time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        entry.card = "************" + String.format("%04d", random.nextInt(10000));
        return entry;
    }

    /** Respons, then the receipt lines. */
    void result(Link link, char op, Entry entry, String title) throws IOException {
        send(link, "60", op + String.format("%012d", entry.amount) + "643" + entry.time + "00000" + tid
                + entry.rrn + entry.responseCode + entry.authCode
                + ESC + entry.card + ESC + new SimpleDateFormat("MMyy").format(new Date()) + ESC + entry.message);
        List<String> lines = new ArrayList<>(Arrays.asList(title, "ТЕРМИНАЛ: " + tid,
                "СУММА: " + money(entry.amount) + " RUB", "КАРТА: " + entry.card, "RRN: " + entry.rrn));
        if (!entry.authCode.isEmpty()) {
            lines.add("КОД АВТОРИЗАЦИИ: " + entry.authCode);
        }
        for (String line : lines) {
            send(link, "32", "0" + line);
        }
        send(link, "33", "0" + entry.message);
    }

    /**
     * Asks the bank through the app's host channel; null when the app could not connect, after
     * telling the app with Rubad.
     */
    String askBank(Link link, String kind, long amount) throws IOException {
        send(link, "70", "XCOMMC" + bank + ";3000");
        String event = data(link.receive());
        if (!event.startsWith("XEVNTA")) {
            send(link, "40", "03НЕТ СВЯЗИ С БАНКОМ: " + event);
            return null;
        }
        String handle = event.substring(6, 14);
        send(link, "70", "XDATAP" + handle + ";" + kind + " " + amount + "\n");
        StringBuilder answer = new StringBuilder();
        while (answer.indexOf("\n") < 0) {
            String frame = data(link.receive());
            answer.append(frame.substring(frame.indexOf(';') + 1));
        }
        send(link, "70", "XCOMMD");
        data(link.receive());
        return answer.toString().trim();
    }

    static String data(byte[] message) throws IOException {
        if (message == null) {
            throw new EOFException("the app closed the line");
        }
        return new String(message, CHARSET).substring(HEADER);
    }

    void send(Link link, String code, String data) throws IOException {
        byte[] payload = data.getBytes(CHARSET);
        byte[] message = Arrays.copyOf((code + tid + "00").getBytes(CHARSET), HEADER + payload.length);
        if (code.equals("70") && payload.length > 0xFF) {
            message[12] = (byte) (payload.length >> 8);
            message[13] = (byte) payload.length;
        } else {
            System.arraycopy(String.format("%02X", payload.length).getBytes(CHARSET), 0, message, 12, 2);
        }
        System.arraycopy(payload, 0, message, HEADER, payload.length);
        link.send(message);
    }

    String newAuthCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    static boolean digits(String text) {
        return text.matches("\\d+");
    }

    static String money(long amount) {
        return String.format("%d.%02d", amount / 100, Math.abs(amount % 100));
    }

    /** A TCP connection: each message in one write. */
    static class TcpLink implements Link {
        final DataInputStream in;
        final OutputStream out;

        TcpLink(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        @Override
        public byte[] receive() throws IOException {
            byte[] header = new byte[HEADER];
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            int length;
            if (header[0] == '7' && header[1] == '0' && header[12] < '0') {
                length = (header[12] & 0xFF) << 8 | header[13] & 0xFF;
            } else {
                try {
                    length = Integer.parseInt(new String(header, 12, 2, CHARSET), 16);
                } catch (NumberFormatException e) {
                    return header; // unreadable: answered with Rubad
                }
            }
            byte[] message = Arrays.copyOf(header, HEADER + length);
            in.readFully(message, HEADER, length);
            return message;
        }

        @Override
        public void send(byte[] message) throws IOException {
            out.write(message);
            out.flush();
        }
    }
}
