/*
 * Describes a real-money payment as an AnalyticsEvent with code rp, which can be rendered as a
 * JSON string or as tab-indented text. The timestamp is taken once, when the object is built, so
 * every json read repeats the same time. The JSON object itself is rebuilt on each read.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

class RealPaymentEvent(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override val code: String = "rp"
    val timestamp: Long = System.currentTimeMillis()

    override val json get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)
        accumulate("level", level)
        accumulate("price", price)
        accumulate("orderId", orderId)
        accumulate("productId", productId)
        accumulate("currencyCode", currencyCode)
        // inProgress is written only when it is non-null and non-empty, so both null and an empty
        // list leave the key out.
        inProgress?.let {
            if (it.isNotEmpty()) {
                val inProgressJArray = JSONArray()
                it.forEach { s ->
                    inProgressJArray.put(s)
                }
                accumulate("inProgress", inProgressJArray)
            }
        }
    }.toString()

    /**
     * Inside with, the closing toString call resolves to the StringBuffer's own method, not this
     * one, so it returns the built text instead of recursing. The fields are listed in a different
     * order here than in json: level comes before sessionId.
     */
    override fun toString() = with(StringBuffer()) {
        append("\n\t code: ").append(code).append('\n')
            .append("\t timestamp: ").append(timestamp).append('\n')
            .append("\t level: ").append(level).append('\n')
        append("\t sessionId: ").append(sessionId).append('\n')
            .append("\t price: ").append(price).append('\n')
        append("\t orderId: ").append(orderId).append('\n')
            .append("\t productId: ").append(productId).append('\n')
            .append("\t currencyCode: ").append(currencyCode).append('\n')

        inProgress?.let {
            if (it.isNotEmpty()) {
                append("\t inProgress: ").append(inProgress).append('\n')
            }
        }

        toString()
    }
}
