/*
 * Marks a session with the event code al. json renders its id and a construction-time timestamp as
 * JSON, and toString renders them as a tab-indented dump.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

data class SessionEvent(
    val sessionId: Long
) : AnalyticsEvent {
    override fun toString(): String {
        return buildString {
            append("\n")
            append("\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t sessionId: ").append(sessionId).append("\n")
        }
    }

    override val code: String
        get() = "al"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
        }.toString()

    /**
     * Declared outside the constructor, so two events with the same sessionId are equal regardless
     * of their timestamps.
     */
    private val timestamp = System.currentTimeMillis()
}
