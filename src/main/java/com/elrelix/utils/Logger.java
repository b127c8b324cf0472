/*
 * Wraps android.util.Log with a per-instance tag and one process-wide threshold held in the static
 * level field. Each logging method checks its is...Enabled test, which compares level with the Log
 * priority constants, before writing. There is also a helper that prints an intent and all its
 * extras.
 */
package com.elrelix.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic logger
 * 
 */
public class Logger {

    /**
     * This is used as default
     */
    public static int level = Log.ERROR;

    /**
     * The tag passed to every Log call from this instance.
     */
    private String category;

    public Logger(String category) {
        super();
        this.category = category;
    }

    /**
     * Uses the class's simple name as the tag, so loggers for different classes with the same
     * simple name share a tag.
     */
    public Logger(Class<?> clz) {
        super();
        this.category = clz.getSimpleName();
    }

    /**
     * Gated by the verbose threshold but written at debug priority.
     */
    public void v(String message) {
        if (isVerboseEnabled())
            Log.d(category, message);
    }

    public void debug(String message) {
        if (isDebugEnabled())
            Log.d(category, message);
    }

    public void debug(String message, Throwable thr) {
        if (isDebugEnabled())
            Log.d(category, message, thr);
    }

    /**
     * Prints the intent's description and then one "key=value" line per extra, with "null" for
     * null values. The lines are passed to Util.join with a newline separator and sent as a single
     * debug message.
     */
    public void debug(Intent intent) {

        if(!isDebugEnabled())
            return;

        if( intent == null ) {
            debug("Intent is null");
        }
        else {
            List<String> requestValues = new ArrayList<String>();
            requestValues.add(intent.toString());
            if (intent.getExtras() != null) {
                for (String k : intent.getExtras().keySet()) {
                    requestValues.add(k + "=" + (intent.getExtras().get(k) == null? "null": intent.getExtras().get(k)));
                }
            }

            debug( Util.join(requestValues,"\n") );
        }
    }

    /**
     * Log priorities rise from VERBOSE to ERROR, so a lower level enables more output. With the
     * default ERROR only error output appears, and setting level to Log.INFO enables info, warn
     * and error.
     */
    public boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    public void info(String message) {
        if (isInfoEnabled())
            Log.i(category, message);
    }

    public boolean isInfoEnabled() {
        return level <= Log.INFO;
    }

    public void warn(String message) {
        if (isWarnEnabled())
            Log.w(category, message);
    }

    public void warn(String message, Throwable thr) {
        if (isWarnEnabled())
            Log.w(category, message, thr);
    }

    public boolean isWarnEnabled() {
        return level <= Log.WARN;
    }

    public void error(String message) {
        if (isErrorEnabled())
            Log.e(category, message);
    }

    public void error(String message, Throwable thr) {
        if (isErrorEnabled())
            Log.e(category, message, thr);
    }

    public boolean isErrorEnabled() {
        return level <= Log.ERROR;
    }

    /**
     * Logs at error priority with the throwable, the same as error(message, thr).
     */
    public void unexpected(String message, Throwable thr, Context uiContext) {
        if (isErrorEnabled())
            Log.e(category, message, thr);
    }

    public boolean isVerboseEnabled() {
        return level <= Log.VERBOSE;
    }

    public static interface UnexpectedListener {
        void onUnexpected(String message, Throwable thr);
    }

}
