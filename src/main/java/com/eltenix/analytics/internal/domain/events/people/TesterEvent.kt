/*
 * Represents an analytics event, coded tstr, that records a tester flag and level for a session.
 * The timestamp is taken once when the object is built, and json and toString rebuild their text
 * from the same fields on every call.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONObject

public class TesterEvent(
    public val sessionId: Long,
    public val level: Int,
    public val tester: Boolean
) : AnalyticsEvent {

    override val code: String
        get() = "tstr"
    public val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t sessionId: $sessionId\n")
            .append("\t level: $level\n")
            .append("\t tester: $tester\n")

        return sb.toString()
    }

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)
            json.accumulate("tester", tester)


            return json.toString()
        }

    /**
     * Timestamp is left out, so two events built at different times with equal sessionId, level
     * and tester compare equal; hashCode uses the same three fields to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TesterEvent) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        return tester == other.tester
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + tester.hashCode()
        return result
    }
}
