package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Joins the A/B logic to event storage and report sending: every stored event goes to
 * eventProvider, and reports are held while isReportSendingEnable is false.
 */
internal interface IEventController {
    /**
     * Called with each stored event; null means nobody is listening.
     */
    var eventProvider: ((EventObject) -> Unit)?

    /**
     * The experiment and group of the user's applied A/B test, for tagging reports.
     */
    var experimentMarker: ExperimentMarker?

    /**
     * False while sending is stopped or an event is frozen.
     */
    val isReportSendingEnable: Boolean

    /**
     * Holds back the event that found an experiment until clearFreezedEvent.
     */
    fun freezeEvent(eventObject: EventObject)

    fun clearFreezedEvent()

    fun stopReportSending()

    fun startReportSending()
}
