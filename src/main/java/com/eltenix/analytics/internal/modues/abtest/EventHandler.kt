/*
 * Passes each received EventObject straight to AbTestLogic.handleEvent, on whatever thread invokes
 * it.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.EventObject

internal class EventHandler(
    private val module: AbTestLogic
) : (EventObject) -> Unit {
    override fun invoke(eventObject: EventObject) {
        module.handleEvent(eventObject)
    }
}
