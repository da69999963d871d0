/*
 * Each invocation posts a new ResetTimersAction through QueueManager.runIncoming.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ScheduleTimersAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(ResetTimersAction(module))
    }
}
