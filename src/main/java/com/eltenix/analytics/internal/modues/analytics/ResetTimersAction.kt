/*
 * Resets the request and alive timers, but only while tracking is available and the activity is
 * active.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class ResetTimersAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        if (module.projectService.trackingAvailable &&
            module.activityService.isActive
        ) {
            module.timerService.resetRequestTimer()
            module.timerService.resetAliveTimer()
        }
    }
}
