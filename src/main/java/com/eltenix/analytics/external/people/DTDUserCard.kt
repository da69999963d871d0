package com.eltenix.analytics.external.people

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.domain.events.people.CheaterCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.domain.events.people.TesterEvent
import com.eltenix.analytics.internal.domain.events.people.rawValue
import com.eltenix.analytics.internal.domain.events.people.toDoubleParameter
import com.eltenix.analytics.internal.domain.events.people.toLongParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * The user's card (people properties). Every call is queued; the changes leave with the next
 * people event.
 */
object DTDUserCard {

    /**
     * Marks the user as a tester (or not), sent as a tester event.
     */
    fun setTester(value: Boolean) = sendMark("setTester") { sessionId, level -> TesterEvent(sessionId, level, value) }

    /**
     * Marks the user as a cheater (or not), sent as a cheater card.
     */
    fun setCheater(value: Boolean) = sendMark("setCheater") { sessionId, level -> CheaterCard(sessionId, level, value) }

    fun set(key: String, value: String) = setParameter("set", key, PeopleParameterString(value))

    fun set(key: String, value: Long) = setParameter("set", key, PeopleParameterLong(value))

    fun set(key: String, value: Double) = setParameter("set", key, PeopleParameterDouble(value))

    fun set(key: String, value: Boolean) = setParameter("set", key, PeopleParameterBoolean(value))

    /**
     * Removes the property: it is sent as null once, then dropped.
     */
    fun unset(key: String) = setParameter("unset", key, PeopleParameterEmpty())

    fun unset(keys: List<String>) = keys.forEach(::unset)

    /**
     * Empties the card.
     */
    fun clearUser() {
        runWithFactory("clearUser") { factory ->
            factory.peopleService.clearUser()
        }
    }

    /**
     * Adds value to the property read as a Long (absent or not numeric: 0).
     */
    fun increment(key: String, value: Long) {
        if (!isValidKey("increment", key)) return
        runWithFactory("increment") { factory ->
            val current = factory.peopleService.getParameter(key)?.toLongParameter()?.value ?: 0L
            factory.peopleService.setParameter(key, PeopleParameterLong(current + value))
        }
    }

    /**
     * Adds value to the property read as a Double (absent or not numeric: 0).
     */
    fun increment(key: String, value: Double) {
        if (!isValidKey("increment", key)) return
        runWithFactory("increment") { factory ->
            val current = factory.peopleService.getParameter(key)?.toDoubleParameter()?.value ?: 0.0
            factory.peopleService.setParameter(key, PeopleParameterDouble(current + value))
        }
    }

    /**
     * Answers the property's value (String, Long, Double or Boolean), or null when it is absent or
     * the SDK is not started. The callback runs on the SDK's background queue.
     */
    fun getValue(key: String, callback: (Any?) -> Unit) {
        QueueManager.runIncoming {
            val factory = Core.servicesFactory
            if (factory == null) {
                reportNotInitialized("getValue")
                callback(null)
            } else {
                callback(factory.peopleService.getParameter(key)?.rawValue())
            }
        }
    }

    /**
     * Adds the mark's event for the current session; without a session the mark is dropped.
     */
    private fun sendMark(method: String, event: (sessionId: Long, level: Int) -> AnalyticsEvent) {
        runWithFactory(method) { factory ->
            val sessionId = factory.activityService.sessionId
            if (sessionId == null) {
                Logger.warning("In the $method method the mark is not sent: there is no session")
                return@runWithFactory
            }
            factory.eventsService.addEvent(event(sessionId, factory.userService.userLevel))
        }
    }

    private fun setParameter(method: String, key: String, value: PeopleParameter) {
        if (!isValidKey(method, key)) return
        runWithFactory(method) { factory ->
            factory.peopleService.setParameter(key, value)
        }
    }

    /**
     * Queues block with the started SDK's services, or logs that the SDK is not initialized.
     */
    private fun runWithFactory(method: String, block: (ServicesFactory) -> Unit) {
        QueueManager.runIncoming {
            val factory = Core.servicesFactory
            if (factory == null) {
                reportNotInitialized(method)
            } else {
                block(factory)
            }
        }
    }

    private fun isValidKey(method: String, key: String): Boolean {
        if (key.isBlank()) {
            Logger.error("In the $method method an error has occurred: the key is blank")
            return false
        }
        return true
    }

    private fun reportNotInitialized(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
    }
}
