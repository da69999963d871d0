/*
 * Each invocation posts a new DisableTrackingAction through QueueManager.runIncoming.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class DisableTrackingScheduleAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(DisableTrackingAction(module))
    }
}
