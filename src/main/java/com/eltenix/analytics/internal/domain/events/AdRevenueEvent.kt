/*
 * Models an ad revenue record that renders itself two ways: json builds a JSON object string, and
 * toString builds a tab-indented multi-line dump for logs. Both read the same fields plus a
 * timestamp fixed at construction, so repeated calls give the same time.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class AdRevenueEvent(
    val sessionId: Long,
    val adNetwork: String,
    val revenue: Double,
    val placement: String?,
    val adUnit: String?,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override fun toString(): String {
        return buildString {
            append("\n")
            append("\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t sessionId: ").append(sessionId).append("\n")
            append("\t ad_network: ").append(adNetwork).append("\n")
            append("\t revenue: ").append(revenue).append("\n")
            source?.let { append("\t source: ").append(it).append("\n") }
            placement?.let {append("\t placement: ").append(it).append("\n")}
            adUnit?.let {append("\t ad_unit: ").append(it).append("\n")}
            if (!inProgress.isNullOrEmpty()) {
                append("\t inProgress: ").append(inProgress).append("\n")
            }
        }
    }

    override val code: String = "adrv"

    val source: String? = "sdk"

    /**
     * A null placement or adUnit adds no key, because accumulate with a null value leaves the key
     * unmapped. A NaN or infinite revenue makes accumulate throw JSONException.
     */
    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("ad_network", adNetwork)
            accumulate("revenue", revenue)
            accumulate("source", source)
            accumulate("placement", placement)
            accumulate("ad_unit", adUnit)
            // A null or empty inProgress list adds no key; otherwise each string goes into one
            // JSONArray in list order.
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val current = JSONArray()
                    inProgress.forEach { event ->
                        current.put(event)
                    }
                    accumulate("inProgress", current)
                }
            }
        }.toString()

    /**
     * Kept out of the constructor, so it is excluded from equals and hashCode, and copy() stamps a
     * new time.
     */
    private val timestamp = System.currentTimeMillis()
}
