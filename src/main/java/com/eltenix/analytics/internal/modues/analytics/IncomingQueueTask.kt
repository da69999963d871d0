/*
 * Hands an UpdateLastBackgroundTimeAction for the owner to QueueManager.runIncoming instead of
 * running it here.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class IncomingQueueTask(private val owner: EventsTracker) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(UpdateLastBackgroundTimeAction(owner))
    }
}
