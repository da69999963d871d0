/*
 * Describes a subscription payment as an AnalyticsEvent with code sbs. It carries the same fields,
 * JSON layout and text layout as RealPaymentEvent. The timestamp is captured once, when the object
 * is built, while json rebuilds the JSON object and its string on every read.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionPaymentEvent(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override val code: String = "sbs"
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
        // inProgress is added only when it is non-null and has items, so both null and an empty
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
     * The closing toString call belongs to the StringBuffer receiver of with, so it returns the
     * built text instead of recursing. Here level prints before sessionId, unlike the order in
     * json.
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
