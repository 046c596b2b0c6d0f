/*
 * A screen that loads mmconfig.txt on creation, asks the system for an internet-capable network
 * and binds the whole process to it when it comes up. After five seconds it sends a short probe to
 * a configured server and logs the reply. The network request and its ten second timeout meet
 * through a Handler message, and the shared callback field lets any earlier request be withdrawn
 * before a new one and on teardown.
 */
package ru.seltano.app.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import ru.seltano.app.StorageHelper;
import ru.seltano.mm.config.Config;
import ru.seltano.mm.R;
import ru.seltano.mm.logger.Logger;

public class NetworkActivity extends Activity {
    private final static String TAG = "NWT";
    // Stays empty when mmconfig.txt can't be read, so the test server's default address holds.
    Properties config = new Properties();
    private ConnectivityManager connectivityManager;
    /**
     * Non-null only while a request is registered; unregisterCallback clears it, so a second
     * unregister does nothing.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private void unbindNetwork() {
        // Passing null clears the process binding, so later sockets follow the default network
        // again.
        connectivityManager.bindProcessToNetwork(null);
        unregisterCallback();
    }

    /** Отправить запрос на подключение к сети с высокой пропускной способностью. */
    private void requestHighBandwidthNetwork() {
        // 10 seconds becomes 10000 ms for the delayed timeout message.
        final long networkTimeoutMillis = TimeUnit.SECONDS.toMillis(10L);

        Handler stopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 is the timeout; it only gets here if onAvailable has not removed it,
                // and then the pending request is withdrawn.
                if (1 == msg.what) {
                    Logger.e(TAG, "Network connection timeout");
                    unregisterCallback();
                }
            }
        };

        // Withdrawing any earlier callback first keeps a single request registered at a time.
        unregisterCallback();
        Logger.e(TAG, "Requesting high-bandwidth network");
        final NetworkRequest networkRequest = new NetworkRequest.Builder()
                                                      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                                      .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            /**
             * Если доступно нужное подключение к сети, привязать процесс к сети.
             */
            @Override
            public void onAvailable(Network network) {
                // Cancels the pending timeout so the request stays registered once a network has
                // been found.
                stopHandler.removeMessages(1);
                // bindProcessToNetwork returns false when binding fails, and that case is logged
                // as a missing permission.
                Logger.e(TAG,
                        !connectivityManager.bindProcessToNetwork(network)?
                                   "ConnectivityManager.bindProcessToNetwork() requires android.permission.INTERNET" :
                                   "Network available");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                Logger.e(TAG, "Network capabilities changed");
            }

            @Override
            public void onLost(Network network) {
                Logger.e(TAG, "Network lost");
            }
        };
        connectivityManager.requestNetwork(networkRequest, networkCallback);
        // The timeout is posted after the request, so a network found within ten seconds removes
        // it before it fires.
        stopHandler.sendMessageDelayed(stopHandler.obtainMessage(1), networkTimeoutMillis);
    }

    /** Отключить коллбэк подключения к сети */
    private void unregisterCallback() {
        if (networkCallback != null) {
            Logger.e(TAG, "Unregistering network callback");
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The process binding is cleared before the activity is torn down.
        unbindNetwork();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        // Must come before Config is built so externalFile can resolve into external storage
        // instead of the working directory.
        StorageHelper.setContext(this);
        try {
            // true asks for the second external volume when one exists.
            config = new Config(true, "mmconfig.txt");
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        }
        Logger.e(TAG, "propertie:" + config.get("test"));

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        Logger.e(TAG, "BoundedNetwork:" + connectivityManager.getBoundNetworkForProcess());

        requestHighBandwidthNetwork();
        // Runs on a background thread because the socket work blocks.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = new byte[255];

                try {
                    // Gives the network request time to bind the process before the bound
                    // network's socket factory is used.
                    Thread.sleep(5000);
                    // The key "test" holds the server's host:port.
                    String[] server = config.getProperty("test", "172.16.10.232:8080").split(":");
                    // server[0] is the host and server[1] the port; any failure here, including no
                    // network being bound yet, is caught and printed.
                    Socket socket = connectivityManager.getBoundNetworkForProcess().getSocketFactory().createSocket(
                            server[0], Integer.parseInt(server[1]));
                    socket.getOutputStream().write("*\n".getBytes());
                    // A single read takes whatever arrives first, up to 255 bytes.
                    socket.getInputStream().read(bytes);
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Bytes the reply did not fill are still zero and appear in the logged text.
                Logger.e(TAG, new String(bytes));
            }
        });
    }
}
