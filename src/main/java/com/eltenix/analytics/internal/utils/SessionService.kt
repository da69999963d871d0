package com.eltenix.analytics.internal.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.eltenix.analytics.internal.core.Core

/**
 * Runs while a session is open, so that the SDK learns when the user swipes the app's task away
 * and can close the session. Declared in the SDK's manifest.
 */
internal class SessionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    /**
     * The task was removed: the session is stopped (Core queues the work), then the service ends.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Core.stopSession()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
