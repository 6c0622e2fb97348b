/*
 * Appends timestamped lines to log.txt in the app's external files directory, and turns a
 * throwable's stack trace into text that is both logged and returned.
 */
package com.raltalix.digivents;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DigiventsLogUtils {
    public static void trace(Digivents digivents, String message) {
        File logFile = new File(digivents.getExternalFilesDir(null), "log.txt");

        FileWriter fw = null;
        long idEvento;

        // All failures are swallowed, so logging never throws to the caller, even from the crash
        // handler.
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // Each line holds the local time, "EVT" plus the event id, and the message,
            // tab-separated and ended by CRLF; for example, event 15 gives EVT15.
            idEvento = digivents.getApplicationData().ID_EVENTO();
            fw = new FileWriter(logFile, true);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            fw.write(sdf.format(new Date()));
            fw.write("\t");
            fw.write("EVT" + idEvento);
            fw.write("\t");
            fw.write(message);
            fw.write("\r\n");
            fw.flush();
        }
        catch (Exception e) {
            /* NOP */
        }
        finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            }
            catch(Exception ignore){ /* NOP */ }
        }
    }

    public static String traceError(Digivents digivents, Throwable throwable) {
        StringWriter fw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(fw));
        String error = fw.getBuffer().toString();

        DigiventsLogUtils.trace(digivents, error);
        return error;
    }
}
