/*
 * A gate in front of android.util.Log: each call returns 0 without logging while ENABLED is false,
 * and error calls also return 0 unless the tag is loggable at ERROR level. Otherwise Log's own
 * result is returned, which Logger uses to decide whether to write to its file.
 */
package ru.seltano.mm.logger;

import android.util.Log;

public class AndroidLog {
    static final boolean ENABLED = true;

    public static int e(String tag, String msg) {
        if (!ENABLED) {
            return 0;
        }

        if (!Log.isLoggable(tag, Log.ERROR)) {
            return 0;
        }

        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (!ENABLED) {
            return 0;
        }

        if (!Log.isLoggable(tag, Log.ERROR)) {
            return 0;
        }

        return Log.e(tag, msg, tr);
    }

    public static int v(String tag, String msg) {
        if (!ENABLED) {
            return 0;
        }

        return Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (!ENABLED) {
            return 0;
        }

        return Log.v(tag, msg, tr);
    }
}
