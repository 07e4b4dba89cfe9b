/*
 * Passes each message straight to android.util.Log under the given tag, at the priority its level
 * holds. That is why Robolectric's ShadowLog can capture every report line.
 */
package com.draviza.sdk.logging;

import android.util.Log;

/** The SDK's log, written to android.util.Log. */
public class Logger {
    public enum LogLevel {
        /**
         * The only level, matching android.util.Log.DEBUG.
         */
        DEBUG(Log.DEBUG);

        private final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    public enum LogCategory {
        ALL
    }

    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void log(String tag, String message, LogLevel level, LogCategory category) {
        Log.println(level.priority, tag, message);
    }
}
