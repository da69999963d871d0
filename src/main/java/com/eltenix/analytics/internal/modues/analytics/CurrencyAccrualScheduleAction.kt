/*
 * Each invocation posts a new CurrencyAccrualTickAction through QueueManager.runIncoming instead
 * of doing the work directly.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class CurrencyAccrualScheduleAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(CurrencyAccrualTickAction(module))
    }
}
