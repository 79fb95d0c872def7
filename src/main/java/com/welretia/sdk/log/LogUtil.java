/*
 * Tagged wrappers over android.util.Log. parameter and invocation go out at debug level and
 * progress at info, each with a bracketed prefix; e goes out at error level with no prefix.
 */
package com.welretia.sdk.log;

import android.util.Log;

/**
 * Writes a module's lines to android.util.Log under one tag made from the module and kind names.
 */
public class LogUtil {
    private final String tag;

    private LogUtil(String tag) {
        this.tag = tag;
    }

    public static LogUtil of(String module, String kind) {
        // For example, of("ads", "xiaomi") gives the tag "Welretia-ads-xiaomi", so one module's
        // lines can be filtered together.
        return new LogUtil("Welretia-" + module + "-" + kind);
    }

    public void parameter(String message) {
        Log.d(tag, "[parameter] " + message);
    }

    public void progress(String message) {
        Log.i(tag, "[progress] " + message);
    }

    public void invocation(String message) {
        Log.d(tag, "[invocation] " + message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }
}
