/*
 * Copies a stream into a file, replacing any earlier contents.
 */
package ru.seltano.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util extends StorageBase {

    public static void copyFile(InputStream in, File dst) throws IOException {
        final byte[] buffer = new byte[1024];
        int l;

        try (FileOutputStream outS = new FileOutputStream(dst)) {
            // read returns -1 only at end of stream, so each chunk of up to 1024 bytes is written
            // until then; the input stream is left open for the caller.
            while ((l = in.read(buffer)) != -1) {
                outS.write(buffer, 0, l);
            }
        }
    }
}
