/*
 * Sends each log call to Android's log and, when that call reports success, appends a timestamped
 * line to a text file on external storage. File writes are synchronized, and the file is chosen
 * lazily on the second external volume when one exists. Once the file passes 3 MB it is moved
 * aside to mmlog2.txt, replacing any earlier one, and a fresh file is started on the next write.
 */
package ru.seltano.mm.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import ru.seltano.app.StorageHelper;

public class Logger extends LogBase {
    static final boolean FILE_ENABLED = true;
    static final String LOG_FILE_NAME = "mmlogger.txt";
    static File logFile;

    private static String timestamp() {
        Date date = Calendar.getInstance().getTime();
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(date);
    }

    private static synchronized void writeLine(String tag, String message) {
        try {
            File file = getLogFile();

            if (!file.exists()) {
                file.createNewFile();
            }

            try (BufferedWriter out =
                         new BufferedWriter(new FileWriter(file, true))) {
                // Each line reads timestamp [tag]:message and ends with CRLF; the widths in %1s
                // and the others are minimums, so nothing is cut short.
                out.write(String.format("%1s [%2s]:%3s\r\n", timestamp(), tag, message));
                out.flush();
            }
        } catch (IOException e) {
            // Goes to AndroidLog directly so a failed file write cannot recurse into another file
            // write.
            AndroidLog.e("ru.seltano.mm.logger", "Unable to log exception to file.");
        }
    }

    static File getLogFile() {
        if (logFile == null) {
            logFile = StorageHelper.externalFile(
                    null, true, LOG_FILE_NAME);
        }

        // 3 * 1024 * 1024 is 3,145,728 bytes; the old mmlog2.txt is deleted first so the rename
        // has a free target.
        if (logFile.length() > 3 * 1024 * 1024 /*Mb*/) {
            new File(logFile.getPath() + ".bak").delete();
            File file = new File(logFile.getParent() + "/mmlog2.txt");
            file.delete();
            logFile.renameTo(file);
            logFile.delete();
        }
        return logFile;
    }

    public static int e(String tag, String msg) {
        int result = AndroidLog.e(tag, msg);

        // Only a positive result, meaning Log wrote something, leads to a file line, so a gated
        // call skips the file as well.
        if (result > 0 && FILE_ENABLED) {
            writeLine(tag, msg);
        }

        return result;
    }

    public static int e(String tag, String msg, Throwable tr) {
        int result = AndroidLog.e(tag, msg, tr);

        if (result > 0 && FILE_ENABLED) {
            writeLine(tag, msg + "\r\n" + exception(tr));
        }

        return result;
    }

    public static String exception(Throwable tr) {
        // The stack frames are joined into one bracketed, comma-separated line after the message.
        return tr.getMessage() + "\r\n" + Arrays.toString(tr.getStackTrace());
    }

    public static int v(String tag, String msg) {
        int result = AndroidLog.v(tag, msg);

        if (result > 0 && FILE_ENABLED) {
            writeLine(tag, msg);
        }

        return result;
    }

    public static int v(String tag, String msg, Throwable tr) {
        // Android's log gets only msg here; the throwable's details appear only in the file line.
        int result = AndroidLog.v(tag, msg);

        if (result > 0 && FILE_ENABLED) {
            writeLine(tag, msg + "\r\n" + exception(tr));
        }

        return result;
    }
}
