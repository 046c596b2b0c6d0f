/*
 * Screen that loads the activity_usb layout. Its button handler calls PppSession's openSession off
 * the main thread, passing the USB manager, a null second argument and this activity.
 */
package app.usb.ppp.activity;

import android.app.Activity;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

import app.ppp.PppSession;
import ru.seltano.mm.R;

public class UsbActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
    }

    /**
     * Each click builds and starts a new AsyncTask. An IOException from openSession only prints
     * its stack trace, and the task result is always 0.
     */
    public void ButtonClick(View view) {
        final UsbManager usbManager = (UsbManager)getSystemService(USB_SERVICE);
        final UsbActivity activity = this;
        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {
                try {
                    ((PppSession) null).openSession(usbManager, null, activity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };

        task.execute();
    }
}
