package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import javax.net.SocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import ru.seltano.app.net.NetworkActivity;
import stubs.DeviceLog;
import stubs.EchoServer;

/**
 * The system's part for NetworkActivity: its test server is the echo stand-in (key "test" of
 * mmconfig.txt); the activity is launched and, unless -Dnetwork=none, a network comes to the
 * callback it registered; then it prints what the activity logged.
 *
 * mvn -q test -Dtest=NetworkActivityExample [-Dnetwork=none]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLog.class)
public class NetworkActivityExample {

    @Test
    public void run() throws IOException, InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        try (ServerSocket server = EchoServer.start(0);
             FileWriter config = new FileWriter(new File(application.getExternalFilesDirs(null)[0], "mmconfig.txt"))) {
            config.write("test=127.0.0.1\\:" + server.getLocalPort() + "\n");
            config.close();
            Robolectric.buildActivity(NetworkActivity.class).setup();
            ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
            if (!"none".equals(System.getProperty("network"))) {
                Network network = ShadowNetwork.newInstance(100);
                shadowOf(network).setSocketFactory(SocketFactory.getDefault()); // the system's sockets on it
                for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                    callback.onAvailable(network);
                }
                Thread.sleep(6000); // the activity asks its server after 5 s
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NWT")) {
                System.out.println(item.tag + ": " + item.msg.trim());
            }
            System.out.println("callbacks registered: " + shadowOf(connectivity).getNetworkCallbacks().size());
        }
    }
}
