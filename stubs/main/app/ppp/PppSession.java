/*
 * Stand-in for the PPP link over the terminal's USB line. A real one runs IP and TCP over the
 * serial line; this one carries each route over this machine's loopback instead.
 */
package app.ppp;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import ru.seltano.app.net.SocketConnection;
import ru.seltano.mm.logger.Logger;

public class PppSession {
    static final String TAG = "PPP";

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void sleepMs(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static long elapsedSince(long millis) {
        return now() - millis;
    }

    /**
     * Starts a session on the given USB devices, or on all of them when the list is null.
     */
    public static PppThread startSession(UsbManager usbManager, Collection<UsbDevice> devices, Properties config) {
        if (devices == null) {
            devices = usbManager.getDeviceList().values();
        }
        PppThread thread = new PppThread(new ArrayList<>(devices));
        thread.start();
        return thread;
    }

    public static PppThread openSession(UsbManager usbManager, Collection<UsbDevice> devices, Activity activity) throws IOException {
        return startSession(usbManager, devices, null);
    }

    public static class PppThread extends Thread {
        final List<UsbDevice> devices;
        final List<LoopbackChannel> opened = new ArrayList<>();
        volatile boolean running = true;

        PppThread(List<UsbDevice> devices) {
            super("ppp");
            this.devices = devices;
        }

        public void stopSession() {
            running = false;
        }

        @Override
        public void run() {
            Logger.e(TAG, "Session started on " + devices.size() + " USB device(s)");
            while (running) {
                LoopbackChannel.Route route = devices.isEmpty() ? null : LoopbackChannel.pendingRoutes.poll();
                if (route == null) {
                    sleepMs(5);
                    continue;
                }
                try {
                    InetAddress peer = route.endpoint.ip == 0 ? InetAddress.getLoopbackAddress()
                            : InetAddress.getByAddress(new byte[]{(byte) (route.endpoint.ip >> 24),
                            (byte) (route.endpoint.ip >> 16), (byte) (route.endpoint.ip >> 8), (byte) route.endpoint.ip});
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(peer, route.endpoint.port), 5000);
                    route.channel.connection = new SocketConnection(socket);
                    opened.add(route.channel);
                    route.channel.open = true;
                    Logger.e(TAG, "Route opened to port " + route.endpoint.port);
                } catch (IOException e) {
                    Logger.e(TAG, "Route to port " + route.endpoint.port + " failed: " + e.getMessage());
                }
            }
            for (LoopbackChannel channel : opened) {
                try {
                    channel.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
            Logger.e(TAG, "Session stopped");
        }
    }
}
