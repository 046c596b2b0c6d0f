package examples;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.usb.ppp.activity.UsbActivity;
import ru.seltano.mm.R;
import stubs.DeviceLog;
import stubs.TerminalUsbLine;

/**
 * The system's part for UsbActivity: the terminal is plugged in, the activity is launched and its
 * button clicked; then it prints what the PPP session logged.
 *
 * mvn -q test -Dtest=UsbActivityExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLog.class)
public class UsbActivityExample {

    @Test
    public void run() throws InterruptedException {
        TerminalUsbLine.plugIn(Robolectric.buildActivity(Activity.class).get(), true);
        UsbActivity activity = Robolectric.buildActivity(UsbActivity.class).setup().get();
        System.out.println("clicked: " + activity.findViewById(R.id.button).performClick());
        Thread.sleep(1000);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PPP")) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
