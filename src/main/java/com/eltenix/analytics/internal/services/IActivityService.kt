package com.eltenix.analytics.internal.services

/**
 * The app's sessions: a session id is the session's start time in ms, kept per user in
 * users.sessionId with lastForegroundTime and lastBackgroundTime.
 */
internal interface IActivityService {
    /**
     * The running session's id, or the active user's last one while in background; null before
     * the user's first session.
     */
    val sessionId: Long?

    /**
     * True between startActivity and stopActivity.
     */
    val isActive: Boolean

    /**
     * True while active, or while the last background time is within the session timeout.
     */
    val isValidSession: Boolean

    /**
     * Marks the app active; true when a new session starts.
     */
    fun startActivity(): Boolean

    /**
     * Marks the app inactive; the foreground time in seconds, or null when it was not active.
     */
    fun stopActivity(): Long?

    /**
     * Stores now as the active user's lastBackgroundTime.
     */
    fun updateLastBackgroundTime()
}
