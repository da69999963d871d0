package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.EventsTable
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Events table rows: userId is users._id, code and eventJson come from the event. Each stored
 * event is also passed to the event controller's provider.
 */
internal class EventsService(private val factory: ServicesFactory) : IEventsService {

    override fun addEvent(event: AnalyticsEvent) {
        addEvent(event, factory.userService.activeUser)
    }

    override fun addEvent(event: AnalyticsEvent, user: User) {
        // setTrackingAvailability stores TrackingAllowedEvent only while the flag is true (set before the
        // opt-in event, cleared after the opt-out event), so one check covers every event.
        if (!factory.projectService.trackingAvailable) {
            Logger.debug("Tracking is disabled, the event [${event.code}] is dropped")
            return
        }
        factory.dao.insert(
            EventsTable.EVENTS_TABLE,
            listOf(
                EventParam(EventsTable.USER_ID, SqlValue.Long(user.idKey)),
                EventParam(EventsTable.EVENT_CODE, SqlValue.String(event.code)),
                EventParam(EventsTable.EVENT_JSON, SqlValue.String(event.json))
            )
        )
        Logger.debug("Event added: $event")
        factory.eventController.eventProvider?.invoke(event)
    }

    override fun removeInactiveUsers(users: List<User>) {
        users.forEach {
            factory.dao.delete(
                EventsTable.EVENTS_TABLE,
                listOf(EventParam(EventsTable.USER_ID, SqlValue.Long(it.idKey)))
            )
        }
    }

    override fun removeAllEvents() {
        factory.dao.delete(EventsTable.EVENTS_TABLE)
    }
}
