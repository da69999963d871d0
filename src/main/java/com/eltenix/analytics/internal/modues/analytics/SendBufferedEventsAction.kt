/*
 * Delegates straight to the module's sendBufferedEvents.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SendBufferedEventsAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        module.sendBufferedEvents()
    }
}
