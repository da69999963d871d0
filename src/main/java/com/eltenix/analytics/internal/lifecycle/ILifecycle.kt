package com.eltenix.analytics.internal.lifecycle

/**
 * Told when the app enters the foreground or the background.
 */
interface ILifecycle {
    fun onEnterForeground()
    fun onEnterBackground()
}
