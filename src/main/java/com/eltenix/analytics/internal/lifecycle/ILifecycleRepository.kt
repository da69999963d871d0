package com.eltenix.analytics.internal.lifecycle

/**
 * Hands the app's foreground and background changes to every listener added.
 */
interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}
