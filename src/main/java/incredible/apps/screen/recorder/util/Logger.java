/*
 * Static wrappers over android.util.Log that write every message under one fixed tag and drop all
 * of them while DEBUG is false.
 */
package incredible.apps.screen.recorder.util;

import android.util.Log;

public class Logger {

    /**
     * Public and mutable, so any caller can silence or re-enable logging at run time; it starts as
     * true.
     */
    public static boolean DEBUG = true;

    private static String LOG = "Logger";

    public static void d(String sLog) {

        if (DEBUG) {
            Log.d(LOG, sLog);

        }
    }

    public static void i(String sLog) {
        if (DEBUG) {
            Log.i(LOG, sLog);

        }

    }

    public static void w(String sLog) {

        if (DEBUG) {

            Log.w(LOG, sLog);
        }
    }

    public static void v(String sLog) {

        if (DEBUG) {

            Log.v(LOG, sLog);
        }
    }

    public static void e(String sLog) {

        if (DEBUG) {
            Log.e(LOG, sLog);

        }

    }

    /**
     * Formatting happens only inside the DEBUG check, so disabled logging skips it. A mismatched
     * format and argument list throws only when logging is enabled. A call with one string
     * resolves to d(String), which logs the text as-is.
     */
    public static void d(String format, Object... args) {

        if (DEBUG) {
            Log.d(LOG, String.format(format, args));

        }
    }

    public static void i(String format, Object... args) {
        if (DEBUG) {
            Log.i(LOG,  String.format(format, args));

        }

    }

    public static void w(String format, Object... args) {

        if (DEBUG) {

            Log.w(LOG,  String.format(format, args));
        }
    }

    public static void v(String format, Object... args) {

        if (DEBUG) {

            Log.v(LOG,  String.format(format, args));
        }
    }

    public static void e(String format, Object... args){

        if (DEBUG) {
            Log.e(LOG,  String.format(format, args));

        }

    }
}
