package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * The one IEventController. The frozen event is already stored by the events service, so it is
 * held by holding report sending: reports stay unsent while sending is stopped or an event is
 * frozen, and go out once both are released.
 */
internal class EventController : IEventController {

    @Volatile
    override var eventProvider: ((EventObject) -> Unit)? = null

    @Volatile
    override var experimentMarker: ExperimentMarker? = null

    @Volatile
    private var sendingEnabled = true

    @Volatile
    private var freezedEvent: EventObject? = null

    override val isReportSendingEnable: Boolean
        get() = sendingEnabled && freezedEvent == null

    override fun freezeEvent(eventObject: EventObject) {
        freezedEvent = eventObject
    }

    override fun clearFreezedEvent() {
        freezedEvent = null
    }

    override fun stopReportSending() {
        sendingEnabled = false
    }

    override fun startReportSending() {
        sendingEnabled = true
    }
}
