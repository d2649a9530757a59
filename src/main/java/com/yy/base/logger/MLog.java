/*
 * Thin wrappers over android.util.Log: a level check on the fixed tag "MLog", and info logging
 * that formats its arguments with String.format first.
 */
package com.yy.base.logger;

import android.util.Log;

public class MLog {

    public static boolean isLogLevelBlowInfo() {
        return Log.isLoggable("MLog", Log.INFO);
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
