/*
 * Stand-in for the device's log: Robolectric's Log returns 0, where a device returns the bytes it
 * wrote, and Logger copies a line to mmlogger.txt only when that is above 0.
 */
package stubs;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@Implements(Log.class)
public class DeviceLog extends ShadowLog {

    @Implementation
    protected static int e(String tag, String msg) {
        ShadowLog.e(tag, msg);
        return written(tag, msg);
    }

    @Implementation
    protected static int v(String tag, String msg) {
        ShadowLog.v(tag, msg);
        return written(tag, msg);
    }

    /** The priority byte, the tag and the message, each text ended by a zero byte. */
    static int written(String tag, String msg) {
        return 1 + tag.getBytes(StandardCharsets.UTF_8).length + 1 + msg.getBytes(StandardCharsets.UTF_8).length + 1;
    }
}
