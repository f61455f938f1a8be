package com.elrero.opensslwrapper;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class JNILogger is used to wrap logging from the libraries loaded from JNI.
 */
public final class JNILogger {
    // current logger set by the user
    private static Logger mLogger;

    /**
     * Sends each native message to Android's log and, if a logger is set, also at INFO with the
     * level number in the text.
     */
    public static void log(final int logLevel, final String tag, final String message) {
        if (mLogger != null) {
            mLogger.log(Level.INFO, logLevel + " - " + tag + " : " + message);
        }

        switch (logLevel) {
            // ASSERT and unknown levels are logged as debug.
            case Log.ASSERT:
                Log.d(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            default:
                Log.d(tag, message);
        }
    }

    /**
     * Gets the logger object.
     * 
     * @return the logger object
     */
    public static Logger getLogger() {
        return mLogger;
    }

    /**
     * Sets the logger object.
     * 
     * @param logger logger object that will receive the log messages
     */
    public static void setLogger(final Logger logger) {
        mLogger = logger;
    }

    /**
     * Constructor is private, so that this class can't be instantiated.
     */
    private JNILogger() {
    }

}
