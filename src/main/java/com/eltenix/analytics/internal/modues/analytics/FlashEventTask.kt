/*
 * Sends a SessionEvent through the owner's report service, but only when the exclusion check
 * allows it and the activity service has a session id; otherwise nothing is sent.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.SessionEvent
import com.eltenix.analytics.internal.validator.Validator

internal class FlashEventTask(private val owner: EventsTracker) : () ->Unit {
    override fun invoke() {
        if (!Validator.isExcluded("al", null)) {
            owner.activityService.sessionId?.let {
                owner.reportService.sendFlashEvent(SessionEvent(it))
            }
        }
    }
}
