/*
 * Turns push callbacks into analytics events. Each method builds a token, receive or open event,
 * stores it through the events service, and then notifies Core.analyticsProxy. An event carries
 * the current session id only while the activity service reports the session as valid, and null
 * otherwise.
 */
package com.eltenix.analytics.internal.modues.messaging

import android.content.Context
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.push.PushOpenedEvent
import com.eltenix.analytics.internal.domain.events.push.PushReceiveEvent
import com.eltenix.analytics.internal.domain.events.push.PushTokenEvent
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService

/**
 * Both services are taken once from the factory when the recorder is built.
 */
@Suppress("UNUSED_PARAMETER")
internal class PushEventRecorder(servicesFactory: ServicesFactory, context: Context) : PushCallback {
    private val eventsService: IEventsService = servicesFactory.eventsService
    private val activityService: IActivityService = servicesFactory.activityService

    override fun pushToken(token: String, setOnly: Boolean) {
        val currentSessionId = activityService.sessionId
        // Outside a valid session the event gets a null session id rather than the current one.
        val sessionId = if (activityService.isValidSession) currentSessionId else null

        // Only the token event is stamped with the wall-clock time at recording.
        eventsService.addEvent(
            PushTokenEvent("pt", System.currentTimeMillis(), sessionId, token, setOnly)
        )

        // Runs after addEvent, so the proxy is notified once the event has been handed to the
        // events service.
        Core.analyticsProxy.onEventAdded()
    }

    override fun pushReceive(code: Long, source: Int) {
        val currentSessionId = activityService.sessionId
        val sessionId = if (activityService.isValidSession) currentSessionId else null

        // The push code is passed straight through, and the last argument is left null.
        eventsService.addEvent(PushReceiveEvent("pr", code, sessionId, source, null))

        Core.analyticsProxy.onEventAdded()
    }

    override fun pushOpened(code: Long, source: Int, linkId: String?) {
        val currentSessionId = activityService.sessionId
        val sessionId = if (activityService.isValidSession) currentSessionId else null

        eventsService.addEvent(PushOpenedEvent("po", code, sessionId, source, linkId, null))

        Core.analyticsProxy.onEventAdded()
    }
}
