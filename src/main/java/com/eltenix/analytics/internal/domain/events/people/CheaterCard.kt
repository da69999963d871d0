/*
 * Records whether a player is flagged as a cheater for a session and level. The flag is written
 * with code "ch" and the creation time into a flat JSON object, and into indented text for logs.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONObject

data class CheaterCard(
    val sessionId: Long,
    val level: Int,
    val cheater: Boolean
) : AnalyticsEvent {

    override val code: String = "ch"

    /**
     * This is set once at construction and is not part of equals or copy, so two equal cards can
     * hold different times.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val obj = JSONObject()

            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("level", level)
            obj.accumulate("cheater", cheater)

            return obj.toString()
        }

    override fun toString(): String {
        val stringBuilder = StringBuffer().apply {
            append("\n\t code: ${code}\n")
                .append("\t timestamp: $timestamp\n")
                .append("\t sessionId: $sessionId\n")
                .append("\t level: $level\n")
                .append("\t cheater: $cheater\n")
        }
        return stringBuilder.toString()
    }
}
