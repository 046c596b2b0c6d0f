/*
 * Writes a built-in properties text to a file named mmconfig.txt under a given path, then loads
 * that file into a Config. configure first calls copyAsset, which streams the UTF-8 bytes of
 * getUcsConfig, obtained through getAsset, into the file and replaces any earlier content. It then
 * builds the Config from that file.
 */
package com.obnolor.ucs.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltano.mm.config.Config;

public class UcsConfig {

    private static Logger log = LoggerFactory.getLogger(UcsConfig.class);


    /**
     * The path is joined as plain text, so it needs a trailing separator; an IOException from
     * Config is logged at debug level and gives null, while other exceptions propagate.
     */
    public static Config configure(String path) throws Exception {
        copyAsset(path + "mmconfig.txt");

        try {
             return new Config(true, path + "mmconfig.txt");
        } catch (IOException e) {
            log.debug(e.getMessage());
        }

        return null;
    }

    public static void copyAsset(String filename) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAsset();
            out = new FileOutputStream(new File(filename));

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed in finally even if the copy fails, though the output file
            // may then be left partly written.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private static InputStream getAsset() {
        return (new ByteArrayInputStream(getUcsConfig().getBytes(Charset.forName("UTF-8"))));
    }

    public static String getUcsConfig() {
        // Uses Java properties syntax: lines starting with # are comments, and the escaped colon
        // in terminal reads back as a plain colon.
        return  "#settings\n" +
                "#Fri Sep 10 12:34:36 GMT+02:00 2021\n" +
                "InitTimeout=3\n" +
                "PostOperTimeout=10\n" +
                "terminal=10.1.9.93\\:4001\n" +
                "type=PPP";
    }
}
