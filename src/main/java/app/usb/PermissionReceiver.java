/*
 * Answers the broadcast that a USB permission request sends back. For the matching action it reads
 * the device and the granted flag from the intent extras and only logs the result, without
 * touching the device.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ru.seltano.mm.logger.Logger;

/**
 * Логирует результат запроса доступа к USB устройству
 */
public class PermissionReceiver extends BroadcastReceiver {
    /**
     * UsbConnection builds its PendingIntent and IntentFilter from this string, so they always
     * agree.
     */
    public static final String USB_PERMISSION_ACTION = "com.android.example.USB_PERMISSION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (USB_PERMISSION_ACTION.equals(action)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A grant is logged only when the device extra is present. A refusal is logged
                // whatever the device.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(device != null){
                        Logger.e("USBPERM", "Permission: TRUE");
                    }
                }
                else {
                    Logger.e("USBPERM", "Permission: FALSE");
                }
            }
        }
    }
}
