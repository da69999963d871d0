/*
 * Sends a people event with false, then flushes the buffered events.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class DisableTrackingAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        module.sendPeopleEvent(false)
        module.reportService.sendBufferedEvents()

    }
}
