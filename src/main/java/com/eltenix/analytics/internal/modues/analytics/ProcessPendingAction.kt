/*
 * Each invocation posts a new FlashEventTask for the module through QueueManager.runIncoming.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ProcessPendingAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(FlashEventTask(module))
    }
}
