package com.solrator.identityGuard.mobilesc.sdk.util;

import android.util.Log;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * The SdkLog class allows a client to redirect Android secure credential SDK log messages in their preferred logging mechanism. If this is not properly configured by the client, then all SDK log messages are diverted to the android.util.Log framework by default.
 */
public class SdkLog {
    protected static final Logger logger = Logger.getLogger("Entrust SC SDK");
    /**
     * Holds the last normalized tag shared by every thread; the log methods are synchronized so
     * that no other call overwrites it between setTagAndMessage and the output call.
     */
    private static String tag;

    /**
     * Shared and guarded the same way as tag.
     */
    private static String message;

    // Here we wrap all internal SDK logging methods

    public static synchronized void logError(String tag, String message) {
        setTagAndMessage(tag, message);
        if (SmartCredentialSDK.hasLoggerBeenConfigured()) {
            // Re-enters the three-argument overload, which normalizes the already normalized tag
            // again; that second pass leaves it unchanged.
            logError(SdkLog.tag, SdkLog.message, null);
        } else {
            Log.e(SdkLog.tag, SdkLog.message);
        }
    }

    /**
     * Accepts a null error and then logs without a stack trace on either backend.
     */
    public static synchronized void logError(String tag, String message, Throwable error) {
        setTagAndMessage(tag, message);
        if (SmartCredentialSDK.hasLoggerBeenConfigured()) {
            if (error == null) {
                // Log4j takes no separate tag, so the tag is folded into the text with a colon and
                // two spaces, as in "Tag:  text".
                logger.error(SdkLog.tag + ":  " + SdkLog.message);
            } else {
                logger.error(SdkLog.tag + ":  " + SdkLog.message, error);
            }
        } else {
            if (error == null) {
                Log.e(SdkLog.tag, SdkLog.message);
            } else {
                Log.e(SdkLog.tag, SdkLog.message, error);
            }
        }
    }

    /**
     * Same routing as logError, at warning level.
     */
    public static synchronized void logWarning(String tag, String message) {
        setTagAndMessage(tag, message);
        if (SmartCredentialSDK.hasLoggerBeenConfigured()) {
            logWarning(SdkLog.tag, SdkLog.message, null);
        } else {
            Log.w(SdkLog.tag, SdkLog.message);
        }
    }

    public static synchronized void logWarning(String tag, String message, Throwable error) {
        setTagAndMessage(tag, message);
        if (SmartCredentialSDK.hasLoggerBeenConfigured()) {
            if (error == null) {
                logger.warn(SdkLog.tag + ":  " + SdkLog.message);
            } else {
                logger.warn(SdkLog.tag + ":  " + SdkLog.message, error);
            }
        } else {
            if (error == null) {
                Log.w(SdkLog.tag, SdkLog.message);
            } else {
                Log.w(SdkLog.tag, SdkLog.message, error);
            }
        }
    }

    /**
     * Info has no throwable overload, so it picks the backend directly.
     */
    public static synchronized void logInfo(String tag, String message) {
        setTagAndMessage(tag, message);
        if (SmartCredentialSDK.hasLoggerBeenConfigured()) {
            logger.info(SdkLog.tag + ":  " + SdkLog.message);
        } else {
            Log.i(SdkLog.tag, SdkLog.message);
        }
    }

    /**
     * Debug level; as with info there is no throwable overload.
     */
    public static synchronized void logDebug(String tag, String message) {
        setTagAndMessage(tag, message);
        if (SmartCredentialSDK.hasLoggerBeenConfigured()) {
            logger.debug(SdkLog.tag + ":  " + SdkLog.message);
        } else {
            Log.d(SdkLog.tag, SdkLog.message);
        }
    }

    /**
     * Normalizes the input before every log call: a null tag becomes the SDK name and a null
     * message becomes an empty string, so neither backend receives null.
     */
    private static void setTagAndMessage(String tag, String message) {
        if (tag == null) {
            tag = "Entrust SC SDK";
        } else {
            if (tag.length() > 23) { // Shorten tags longer than 23 characters.
                // Keeps only indexes 0 to 21, so a tag of 24 characters ends up 22 long, not 23. A
                // tag of exactly 23 characters is left unchanged.
                tag = tag.substring(0, 22);
            }
        }

        SdkLog.tag = tag;

        if (message == null) {
            message = "";
        }
        SdkLog.message = message;

    }
}
