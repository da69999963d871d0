/*
 * Sends a people event with true, then flushes the buffered events.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class EnableTrackingAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        module.sendPeopleEvent(true)
        module.reportService.sendBufferedEvents()
    }
}
