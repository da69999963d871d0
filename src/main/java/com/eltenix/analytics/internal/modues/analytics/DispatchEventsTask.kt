/*
 * Logs a message and asks the owner's report service to send its buffered events; the task checks
 * no event count itself.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger

internal class DispatchEventsTask(private val owner: EventsTracker) : () -> Unit {
    override fun invoke() {
        Logger.debug("There are enough events for dispatching")
        owner.reportService.sendBufferedEvents()
    }
}
