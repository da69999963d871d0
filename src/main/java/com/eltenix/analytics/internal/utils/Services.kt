package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import com.eltenix.analytics.internal.logger.Logger

/**
 * Starts and stops the SessionService that outlives a session while the app's task exists. A
 * failure (e.g. a start refused while the app is in the background) is only logged.
 */
internal class Services(private val context: Context) {

    fun startSessionService() {
        try {
            context.startService(Intent(context, SessionService::class.java))
        } catch (e: Exception) {
            Logger.warning("The session service can't be started", e)
        }
    }

    fun stopSessionService() {
        try {
            context.stopService(Intent(context, SessionService::class.java))
        } catch (e: Exception) {
            Logger.warning("The session service can't be stopped", e)
        }
    }
}
