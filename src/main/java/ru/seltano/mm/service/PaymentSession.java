/*
 * Runs one request per execute call. It picks a link from the "type" property: USB for "RS" or
 * empty, a direct socket for "IP" or "TCP", otherwise a PPP session. It then connects to the
 * host:port in "terminal", passes the request to FlowState.process, and closes the link in a
 * finally block. Each received message comes back through pass, which queues it and forwards it
 * with a running index to the listener. After a request, a deadline is set from its command, and
 * the next execute sleeps until that deadline. execute returns 9 for a Final state and 10
 * otherwise, and isApproved tests for 9.
 */
package ru.seltano.mm.service;

import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Properties;
import java.util.Queue;

import ru.seltano.mm.config.Config;
import ru.seltano.mm.logger.Logger;
import ru.seltano.mm.logic.Command;
import ru.seltano.mm.logic.FlowState;
import ru.seltano.mm.logic.SocketClient;
import ru.seltano.app.net.Connection;
import ru.seltano.app.net.SocketConnection;
import app.ppp.LoopbackChannel;
import app.ppp.PppSession;
import app.usb.UsbConnection;

public class PaymentSession implements Payment, Watchdog {
    final Properties config;
    final Watchdog listener;
    final Queue<String> responses;
    final Object context;
    /**
     * Time before which the next execute must not start, set by setWaitTimeout.
     */
    long waitUntil;
    /**
     * Counts messages over the whole life of the session and is not reset per request, so the
     * first message gets 1.
     */
    int responseIndex;
    public static int sessionCount = 0;

    PaymentSession(Watchdog listener, Queue<String> responses, Object context) throws IOException {
        this(listener, responses, context, null);
    }
    PaymentSession(Watchdog listener, Queue<String> responses, Object context, Properties mergeConfig) throws IOException {

        this.listener = listener;
        this.responses = responses;
        this.context = context;

        responseIndex = 0;
        waitUntil = now();

        // The file config loads first, then entries from mergeConfig override the same keys.
        config = new Config(true, "mmconfig.txt");

        if (mergeConfig != null)
            config.putAll(mergeConfig);
    }

    long now() {
        return PppSession.now();
    }

    /**
     * R waits 3 s by default ("InitTimeout"); every other command waits 10 s ("PostOperTimeout").
     * A missing or non-numeric property keeps the default. For example, PostOperTimeout=5 gives
     * waitUntil = now + 5000.
     */
    void setWaitTimeout(Command command) {
        String timeout;
        long seconds;
        switch (command) {
            case R :
                timeout = "InitTimeout";
                seconds = 3;
                break;
            default :
                timeout = "PostOperTimeout";
                seconds = 10;
        }
        try {
            seconds = Long.parseLong(config.getProperty(timeout, ""));
        } catch (NumberFormatException e) {
            ;
        }
        waitUntil = now() + seconds * 1000;
        Logger.v("MM", "waitSet: " + seconds);
    }

    public synchronized boolean isApproved(String packet) throws Exception {
        return execute(packet) == 9;
    }

    void waitIfNeeded() {

        // Sleeps only when the remaining time is in (0, 10000] ms. A deadline set from a 30 s
        // timeout leaves 30000 ms, which is over the limit, so no sleep happens at all.
        long timeout = waitUntil - now();

        if (0 < timeout && timeout <= 10000) {
            Logger.e("MM", "waitFor: " + (timeout / 1000));
            SystemClock.sleep(timeout);
        }
    }

    @Override
    public synchronized int execute(String request) throws Exception {

        try {
            // Starts as Err, so any path that never reaches process returns 10.
            FlowState state = FlowState.Err;

            String host = config.getProperty("terminal");
            String type = config.getProperty("type", "PPP");

            waitIfNeeded();

            Connection conn = null;
            PppSession.PppThread ppp = null;

            if (type.equalsIgnoreCase("RS")
                    || type.equalsIgnoreCase("")) {

                conn = new UsbConnection((UsbManager) config.get("UsbManager"),
                        (Collection) config.get("UsbList"), config);

            } else if (type.equalsIgnoreCase("IP")
                    || type.equalsIgnoreCase("TCP")) {
                ; // plain socket, opened in openSession
            } else {
                ppp = PppSession.startSession((UsbManager) config.get("UsbManager"),
                        (Collection) config.get("UsbList"), config);
            }
            Logger.e("MM", "Connecting: " + host);
            // Out-parameter that lets the finally block close whatever connection openSession
            // created.
            Connection[] con = new Connection[1];
            try {
                SocketClient client = openSession(host, ppp, con, conn);
                Logger.e("MM", "Request: " + request);

                // client is null when the PPP route did not open in time. state then stays Err and
                // the call returns 10.
                if (client != null)
                    state = FlowState.process(request, client, this);

                Logger.e("MM", "Worked: " + state);

                // This is skipped if connecting throws, so the deadline is then left unchanged.
                setWaitTimeout(Command.parse(request));
            }
            finally {
                // The PPP thread is stopped and joined before the connection is closed.
                if (ppp != null) {
                    ppp.stopSession();
                    ppp.join();
                }
                if (con[0] != null)
                    con[0].close();
            }
            return state == FlowState.Final ? 9 : 10;

        } catch (Exception ex) {
            // Any exception, including a malformed "terminal" value, becomes status 10 instead of
            // propagating.
            Logger.e("MM", "EXECEX: " + ex.getClass().getName() + " " + ex.getMessage());
            return 10;
        }
    }

    /**
     * host must look like "name:port", since strings[1] is required. A given USB connection is
     * used as is. Without PPP, a TCP connect is made with a 5000 ms timeout. With PPP, a loopback
     * route to the port is registered and polled every 10 ms for up to 10000 ms, and the method
     * returns null if the route has not opened by then.
     */
    static SocketClient openSession(String host, Thread ppp, Connection[] conrefs, Connection conn) throws IOException {
        String[] strings = host.split(":");
        int port = Integer.parseInt(strings[1]);
        Connection con = conn;

        if (con == null) {
            if (ppp == null) {
                con = SocketConnection.connect(new InetSocketAddress(
                        strings[0], port), 5000);
            } else {
                LoopbackChannel.Route route = new LoopbackChannel.Route();

                con = route.channel = new LoopbackChannel();
                route.endpoint.port = port;
                route.endpoint.ip = 0;
                LoopbackChannel.pendingRoutes.add(route);

                int timeout = 10000;
                long mills = PppSession.now();
                while (!route.channel.open) {
                    PppSession.sleepMs(10);
                    if (PppSession.elapsedSince(mills) >=  timeout) {
                        Logger.e("MM", "PPP expire timeout to connect");
                        return null;
                    }
                }
            }
        }
        conrefs[0] = con;
        return new SocketClient(con);
    }

    @Override
    public synchronized void pass(Object owner, int index, final String response) {

        Logger.e("MM", "Response: " + response);

        if (responses != null)
            responses.add(response);

        // In order and before execute returns: the listener reads the whole dialogue after it.
        if (listener != null) {
            listener.pass(context, ++responseIndex, response);
        }
    }
}
