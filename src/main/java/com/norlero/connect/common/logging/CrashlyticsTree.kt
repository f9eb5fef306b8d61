/*
 * Sends Timber entries at warning priority or above to Crashlytics as non-fatal reports. Timber
 * checks isLoggable before calling log, which stores the priority, tag and message as custom keys
 * and then logs an exception.
 */
package com.norlero.connect.common.logging

import android.util.Log
import com.crashlytics.android.Crashlytics
import timber.log.Timber

/**
 * Crashlytics log tree implementation
 *
 * Used for reporting non-fatal errors from WARNING and upwards
 */
class CrashlyticsTree : Timber.Tree() {

    companion object {
        private val CRASHLYTICS_KEY_PRIORITY = "priority"
        private val CRASHLYTICS_KEY_TAG = "tag"
        private val CRASHLYTICS_KEY_MESSAGE = "message"
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority)
        Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag)
        Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message)

        // With no throwable, an Exception carrying the message is reported, so warnings without an
        // error still appear.
        if (t == null) {
            Crashlytics.logException(Exception(message))
        } else {
            Crashlytics.logException(t)
        }
    }

    /**
     * Loggable from WARNING level and upwards
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= Log.WARN
    }
}
