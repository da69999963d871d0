/*
 * Counts started activities to turn the application's activity callbacks into two signals for the
 * registered listeners, which are called in the order they were added.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Turns the application's activity callbacks into foreground and background changes: the first
 * started activity enters the foreground, the last stopped one the background.
 */
internal class LifecycleRepository(application: Application) : ILifecycleRepository, Application.ActivityLifecycleCallbacks {
    private val listeners = mutableListOf<ILifecycle>()
    /**
     * Activities started before this object registered are not counted.
     */
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: the first start takes the count from 0 to 1 and notifies the listeners; a
        // second start, from 1 to 2, notifies no one.
        if (startedActivities++ == 0) listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop with the count at 0 is ignored, so the count never goes negative. Only the stop
        // that brings it from 1 to 0 notifies the listeners.
        if (startedActivities > 0 && --startedActivities == 0) listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
