package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONObject

/**
 * A push token handed to the SDK. setOnly is sent as given; a null sessionId is left out.
 */
internal data class PushTokenEvent(
    override val code: String,
    val timestamp: Long,
    val sessionId: Long?,
    val token: String,
    val setOnly: Boolean
) : AnalyticsEvent {

    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            // accumulate with a null value leaves the key out.
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("token", token)
            obj.accumulate("setOnly", setOnly)
            return obj.toString()
        }

    override fun toString(): String {
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            sessionId?.let { append("\t sessionId: ").append(it).append("\n") }
            append("\t token: ").append(token).append("\n")
            append("\t setOnly: ").append(setOnly).append("\n")
        }
    }
}
