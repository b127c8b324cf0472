/*
 * Wraps android.util.Log with a per-class tag and one static threshold shared by every Logger
 * instance. Each method writes only if its level passes the threshold; with the default ERROR,
 * only error and unexpected output gets through. Changing level affects all loggers at once.
 */
package com.elrelix.api;

import android.content.Context;
import android.util.Log;

public class Logger {

    public interface UnexpectedListener {

        public void onUnexpected(String message, Throwable throwable);
    }

    /**
     * Log level
     */
    static public int level = Log.ERROR;
    /**
     * The tag given to Log is the class's simple name, e.g. "Logger" for Logger.class.
     */
    private String category;

    /**
     *  Create a logger
     * @param clazz Class
     */
    public Logger(Class<?> clazz) {
        category = clazz.getSimpleName();
    }

    public void debug(String str) {
        if (isDebugEnabled()) {
            Log.d(category, str);
        }
    }

    public void error(String str) {
        if (isErrorEnabled()) {
            Log.e(category, str);
        }
    }

    public void info(String str) {
        if (isInfoEnabled()) {
            Log.i(category, str);
        }
    }

    public boolean isDebugEnabled() {
        // Android levels rise from VERBOSE to ERROR, so a lower threshold enables more; setting
        // level to DEBUG enables debug, info, warn and error but not verbose.
        return level <= Log.DEBUG;
    }

    public boolean isErrorEnabled() {
        return level <= Log.ERROR;
    }

    public boolean isInfoEnabled() {
        return level <= Log.INFO;
    }

    public boolean isVerboseEnabled() {
        return level <= Log.VERBOSE;
    }

    public boolean isWarnEnabled() {
        return level <= Log.WARN;
    }

    /**
     * The context goes unused; the throwable's stack trace is logged at error priority.
     */
    public void unexpected(String str, Throwable ex, Context context) {
        if (isErrorEnabled()) {
            Log.e(category, str, ex);
        }
    }

    /**
     * Gated by the verbose check but written at debug priority.
     */
    public void v(String str) {
        if (isVerboseEnabled()) {
            Log.d(category, str);
        }
    }

    public void warn(String str) {
        if (isWarnEnabled()) {
            Log.w(category, str);
        }
    }

    public void debug(String str, Throwable e) {
        if (isDebugEnabled()) {
            Log.d(category, str, e);
        }
    }

    public void error(String str, Throwable e) {
        if (isErrorEnabled()) {
            Log.e(category, str, e);
        }
    }

    public void warn(String str, Throwable e) {
        if (isWarnEnabled()) {
            Log.w(category, str, e);
        }
    }
}
