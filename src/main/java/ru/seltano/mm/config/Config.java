/*
 * Loads key/value properties by name, first from a file on external storage when first is
 * non-null, otherwise from a classpath resource of the same name. When the resource is used and
 * the file is missing, the resource is also copied out to that file so later loads find it. If
 * neither exists, the properties stay empty and no error is raised.
 */
package ru.seltano.mm.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.seltano.app.StorageHelper;
import ru.seltano.app.Util;

public class Config extends Properties {
    boolean loaded = false;

    public Config(Boolean first, String name) throws IOException {
        File fs = null;

        if (first != null) { // load from file
            fs = StorageHelper.externalFile(null, first, name);

            if (fs.exists()) {
                try (InputStream rs = new FileInputStream(fs)) {
                    super.load(rs);
                    loaded = true;
                }
            }
        }

        if (!loaded) { // load from resource
            try (InputStream rs = openResource(name)) {
                if (rs != null) {
                    super.load(rs);
                    loaded = true;
                }
            }

            if (loaded && fs != null && !fs.exists()) {
                // The resource is opened again because load consumed the first stream.
                try (InputStream rs = openResource(name)) {
                    Util.copyFile(rs, fs); // save to external storage
                }
            }
        }
    }

    InputStream openResource(String name) {
        return Config.class.getClassLoader().getResourceAsStream(name);
    }
}
