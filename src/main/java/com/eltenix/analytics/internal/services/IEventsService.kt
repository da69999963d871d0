package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent

/**
 * Stores tracked events in the events table until the report service packs them.
 */
internal interface IEventsService {
    /**
     * Stores the event for the active user.
     */
    fun addEvent(event: AnalyticsEvent)

    /**
     * Stores the event for the given user.
     */
    fun addEvent(event: AnalyticsEvent, user: User)

    fun removeInactiveUsers(users: List<User>)

    fun removeAllEvents()
}
