/*
 * Describes a session start as an analytics event with code "ss"; unlike the end event, it takes
 * its timestamp from the caller. Its json writes the code, timestamp, session id, level and a
 * non-empty inProgress list, and toString prints the same fields.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

class SessionStartEvent(
    val timestamp: Long,
    val sessionId: Long,
    val level: Int,
    val inProgress: List<String>?
) : AnalyticsEvent {
    override val code: String
        get() = "ss"

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)

            // Null and empty lists are both omitted from the JSON.
            inProgress?.let {
                if (!it.isEmpty()) {
                    val ip = JSONArray()
                    it.forEach { ipEvent ->
                        ip.put(ipEvent)

                    }
                    json.accumulate("inProgress", ip)

                }

            }
            return json.toString()
        }

    /**
     * Compares timestamp too, so events with equal session data but different start times are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionStartEvent) return false
        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    /**
     * Mixes the same four fields that equals compares, keeping equal events at equal hash codes.
     */
    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String = with(StringBuffer()) {
        append("\n\t code: ${code}\n")
        append("\t timestamp: ${timestamp}\n")
        append("\t sessionId: ${sessionId}\n")
        append("\t level: ${level}\n")

        inProgress?.let {
            if (!it.isEmpty()) {

                append("\t inProgress: $inProgress\n")
            }
        }
        // Resolves to the StringBuffer's toString through the with receiver, returning the
        // collected lines.
        return toString()
    }

}
