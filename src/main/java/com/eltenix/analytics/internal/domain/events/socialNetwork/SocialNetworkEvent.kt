package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * A connection to a social network, by the network's name.
 */
internal data class SocialNetworkEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override val code: String
        get() = "sc"

    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("level", level)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("name", name)
            // A null or empty list leaves inProgress out.
            inProgress?.takeIf { it.isNotEmpty() }?.let {
                obj.accumulate("inProgress", JSONArray().apply { it.forEach { item -> put(item) } })
            }
            return obj.toString()
        }

    override fun toString(): String {
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t level: ").append(level).append("\n")
            append("\t sessionId: ").append(sessionId).append("\n")
            append("\t name: ").append(name).append("\n")
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: ").append(inProgress).append("\n")
        }
    }
}
