package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONObject

/**
 * A push notification received. The push's own code goes under "pushCode", since "code" is the
 * event code; a null timestamp or sessionId is left out.
 */
internal data class PushReceiveEvent(
    override val code: String,
    val pushCode: Long,
    val sessionId: Long?,
    val source: Int,
    val timestamp: Long?
) : AnalyticsEvent {

    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            // accumulate with a null value leaves the key out.
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("pushCode", pushCode)
            obj.accumulate("source", source)
            return obj.toString()
        }

    override fun toString(): String {
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            timestamp?.let { append("\t timestamp: ").append(it).append("\n") }
            sessionId?.let { append("\t sessionId: ").append(it).append("\n") }
            append("\t pushCode: ").append(pushCode).append("\n")
            append("\t source: ").append(source).append("\n")
        }
    }
}
