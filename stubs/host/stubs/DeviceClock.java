/*
 * Stand-in for the device's clock in one respect: SystemClock.sleep waits for real, as on a device,
 * where Robolectric's only moves its own clock on. UsbConnection's line protocol paces itself with it.
 */
package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
