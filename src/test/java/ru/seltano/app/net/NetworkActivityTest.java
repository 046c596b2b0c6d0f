/*
 * Starts an EchoServer on a free port, writes its address into mmconfig.txt under the key test,
 * then creates NetworkActivity, which registers a network callback. One test hands that callback a
 * network and looks for the echo in the NWT log. It also checks that the process stays bound until
 * the activity is destroyed. Other tests check the ten-second timeout when no network comes and
 * what is logged when the config can't be read. Requests run on AsyncTask's serial executor, so
 * tearDown waits for it to drain before the server closes.
 */
package ru.seltano.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import stubs.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {
    Application application = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
    ServerSocket server;
    ActivityController<NetworkActivity> controller;

    @Before
    public void setUp() throws IOException {
        server = EchoServer.start(0);
        try (FileWriter config = new FileWriter(new File(application.getExternalFilesDirs(null)[0], "mmconfig.txt"))) {
            config.write("test=127.0.0.1\\:" + server.getLocalPort() + "\n");
        }
        // setup takes the activity through create, start and resume after the config file exists;
        // by the end, one network callback is registered, as the tests check.
        controller = Robolectric.buildActivity(NetworkActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // The activities' requests run one after another; each ends here, before another test
        // binds a network.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get();
        server.close();
    }

    static List<String> logged() {
        // Messages logged under tag NWT, trimmed so that trailing whitespace doesn't break exact
        // matches.
        return ShadowLog.getLogsForTag("NWT").stream().map(item -> item.msg.trim()).collect(Collectors.toList());
    }

    @Test
    public void boundNetworkCarriesTheRequestToTheTestServer() throws InterruptedException {
        Network network = ShadowNetwork.newInstance(100);
        // Sockets made through this network use the default factory, and so reach the loopback
        // echo server.
        shadowOf(network).setSocketFactory(SocketFactory.getDefault());
        // Robolectric has no system to report networks, so each registered callback is told about
        // this one directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        // The request runs off the main thread, so the test polls up to 100 times every 100 ms,
        // ten seconds in all, for the echo line.
        for (int i = 0; i < 100 && !logged().contains("echo 1 *"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged().toString(), logged().contains("echo 1 *"));
        // Ten seconds on the main looper pass the timeout, yet the callback stays registered
        // because a network arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Destroying the activity unregisters the callback and unbinds the process.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void unreadableConfigLeavesTheTestServerAtItsDefault() {
        File config = new File(application.getExternalFilesDirs(null)[0], "mmconfig.txt");
        // A folder in place of the file makes reading the config fail, and the activity then logs
        // propertie:null.
        assertTrue(config.delete() && config.mkdir()); // a folder where the file should be
        Robolectric.buildActivity(NetworkActivity.class).setup();
        assertTrue(logged().contains("propertie:null"));
    }

    @Test
    public void withoutANetworkTheCallbackIsUnregisteredAfterTenSeconds() {
        // The main looper's clock moves only through idleFor. At nine seconds the callback is
        // still there; one more second fires the timeout, which logs its message and unregisters
        // the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(logged().contains("Network connection timeout"));
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
