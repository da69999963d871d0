/*
 * Takes an encrypted referrer source, buffers a ReferrerEvent with it, asks the report service to
 * flush buffered events, then marks the referrer as sent.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.ReferrerEvent

internal class ReferrerTask(private val owner: EventsTracker) : (String) -> Unit {
    override fun invoke(encryptedSource: String) {
        val referrerEvent = ReferrerEvent(encryptedSource = encryptedSource)
        owner.eventsService.addEvent(referrerEvent)
        owner.reportService.sendBufferedEvents()
        // The flag is set once sendBufferedEvents returns, without checking its outcome.
        owner.projectService.isRefererSent = true
    }
}
