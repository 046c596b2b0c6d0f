/*
 * Reads the app's packaged manifest and resources through Robolectric. It checks the package name,
 * that both activities and the service resolve to their classes, the requested permissions in
 * their declared order, and a layout resource. The second test deletes the external mmconfig.txt
 * and checks three things: Config falls back to a copy on the class path, returns that copy's
 * values, and writes it out to external storage.
 */
package ru.seltano.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.usb.ppp.activity.UsbActivity;
import ru.seltano.app.StorageHelper;
import ru.seltano.app.net.NetworkActivity;
import ru.seltano.mm.config.Config;
import ru.seltano.mm.service.MMService;

/** The app as Robolectric reads it from the manifest and the resources that aapt packed. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    Application application = RuntimeEnvironment.getApplication();

    @Test
    public void declaredComponentsResolve() throws PackageManager.NameNotFoundException {
        assertEquals("ru.seltano.mm", application.getPackageName());
        PackageManager packageManager = application.getPackageManager();
        assertEquals(UsbActivity.class.getName(), packageManager.getActivityInfo(new ComponentName(application, UsbActivity.class), 0).name);
        assertEquals(NetworkActivity.class.getName(), packageManager.getActivityInfo(new ComponentName(application, NetworkActivity.class), 0).name);
        assertEquals(MMService.class.getName(), packageManager.getServiceInfo(new ComponentName(application, MMService.class), 0).name);
        // The list is compared whole and in order, so adding, dropping or reordering a permission
        // in the manifest fails it.
        assertEquals(Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE"),
                Arrays.asList(packageManager.getPackageInfo("ru.seltano.mm", PackageManager.GET_PERMISSIONS).requestedPermissions));
        assertEquals("layout", application.getResources().getResourceTypeName(R.layout.activity_usb));
    }

    @Test
    public void missingMmconfigIsLoadedFromTheClassPathAndCopiedOut() throws Exception {
        // StorageHelper needs a context before externalFile can resolve the external folder.
        StorageHelper.setContext(application);
        File external = StorageHelper.externalFile(null, true, "mmconfig.txt");
        // Deleting the file forces Config to use the class-path copy. delete's result is ignored,
        // since the file may not exist yet.
        external.delete();
        Config config = new Config(true, "mmconfig.txt");
        // The class-path copy holds a loopback terminal on port 4001 over IP, with timeouts of 3
        // and 10.
        assertEquals("127.0.0.1:4001", config.getProperty("terminal"));
        assertEquals("IP", config.getProperty("type"));
        assertEquals("3", config.getProperty("InitTimeout"));
        assertEquals("10", config.getProperty("PostOperTimeout"));
        // Loading from the class path has also written the missing file out to external storage.
        assertTrue(external.exists());
    }
}
