/*
 * Android service whose every bind returns a new MMBinder, and so a new MMFactory.
 */
package ru.seltano.mm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MMService extends Service {
    public MMService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MMBinder();
    }
}
