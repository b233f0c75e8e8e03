/*
 * Static wrappers over Android's Log that tag every entry "offload-agent". Only debug output
 * depends on the enabled flag; info, warn and error always log.
 */
package com.selvavik.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AgentLog {

    private static String TAG = "offload-agent";
    private static boolean enabled = true;

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        // The stack trace, including its causes, is captured into a string so it reaches logcat as
        // a single error entry.
        t.printStackTrace(new PrintWriter(stringWriter));
        Log.e(TAG, stringWriter.toString());
    }

}
