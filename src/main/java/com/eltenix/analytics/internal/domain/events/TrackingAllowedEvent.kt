/*
 * Records whether tracking is allowed as an analytics event with code "ts". Equality and hashing
 * depend only on the flag, not on the creation timestamp.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

class TrackingAllowedEvent(
    val trackingAllowed: Boolean) : AnalyticsEvent {

    val timestamp = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is TrackingAllowedEvent) {
            false
        } else trackingAllowed == other.trackingAllowed
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n\t code: $code\n")
        builder.append("\t timestamp: $timestamp\n")
        builder.append("\t trackingAllowed: ")
            .append(trackingAllowed).append('\n')
        return builder.toString()
    }

    /**
     * Implemented as a getter, so the code is returned on each read without a backing field.
     */
    override val code: String
        get() = "ts"
    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("trackingAllowed", trackingAllowed)
            return json.toString()
        }

    override fun hashCode(): Int {
        // The flag has two states, so there are two hashes: true gives 1 and false gives 0,
        // consistent with equals on the flag.
        return if (trackingAllowed) 1 else 0
    }

}
