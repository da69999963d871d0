/*
 * Routes the SDK's messages to android.util.Log at four levels, all under one tag.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
object Logger {
    private const val TAG = "EltenixAnalytics"

    /**
     * A null exception logs only the message.
     */
    fun error(message: String, exception: Throwable? = null) {
        Log.e(TAG, message, exception)
    }

    fun warning(message: String, exception: Throwable? = null) {
        Log.w(TAG, message, exception)
    }

    fun info(message: String, exception: Throwable? = null) {
        Log.i(TAG, message, exception)
    }

    fun debug(message: String, exception: Throwable? = null) {
        Log.d(TAG, message, exception)
    }
}
