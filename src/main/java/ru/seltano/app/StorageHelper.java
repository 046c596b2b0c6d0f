/*
 * Resolves a file name to a location on the app's external storage once an Android context has
 * been set, or else under a settable base directory that starts as the working directory; absolute
 * names are returned as given.
 */
package ru.seltano.app;

import android.content.Context;

import java.io.File;

public class StorageHelper {
    static Context context;
    static File baseDir;

    static {
        baseDir = new File("./"); // default dir is app working dir
    }

    public static File externalFile(String type, boolean getSecond, String name) {
        if (new File(name).isAbsolute()) return new File(name); // a full path stays as given
        File dir = baseDir;

        if (context != null) {
            final File[] dirs = context.getExternalFilesDirs(type);

            // When the second volume is asked for but only one exists, the first volume is used.
            if (getSecond && dirs.length > 1) dir = dirs[1];
            else dir = dirs[0];

            // A directory with an empty last name segment falls back to baseDir.
            if (dir.getName().isEmpty()) dir = baseDir;
        }

        return new File(dir, name);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setDir(String path) {
        baseDir = new File(path);
    }
}
