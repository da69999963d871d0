/*
 * Describes the end of a session as an analytics event with code "ue". Its json holds the code,
 * the creation timestamp, session id, level, length and any non-empty inProgress list. equals and
 * hashCode compare only the constructor values and leave out timestamp.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

class SessionEndEvent(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?
) :
    AnalyticsEvent {
    override val code: String
        get() = "ue"

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)
            json.accumulate("length", length)
            // A null or empty inProgress list leaves the key out entirely rather than writing an
            // empty array.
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
     * Two events built at different moments with the same values compare equal, because timestamp
     * is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionEndEvent) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    /**
     * Taken from the system clock in milliseconds when the event is constructed, not passed in.
     */
    val timestamp = System.currentTimeMillis()


    override fun toString(): String = with(StringBuffer()) {
        append("\n\t code: ${this@SessionEndEvent.code}\n")
        append("\t timestamp: ${this@SessionEndEvent.timestamp}\n")
        append("\t sessionId: ${this@SessionEndEvent.sessionId}\n")
        append("\t level: ${this@SessionEndEvent.level}\n")
        append("\t length: ${this@SessionEndEvent.length}\n")
        this@SessionEndEvent.inProgress?.let {
            if (!it.isEmpty()) {
                append("\t inProgress: ${this@SessionEndEvent.inProgress}\n")
            }
        }
        // Inside with, this toString belongs to the StringBuffer, so it returns the built text
        // rather than recursing.
        return toString()
    }
}
