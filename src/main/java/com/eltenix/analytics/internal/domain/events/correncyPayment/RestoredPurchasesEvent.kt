/*
 * Reports restored purchases as an AnalyticsEvent with code sbsr, writing each PurchaseInfo as a
 * product id with its array of transaction ids. The timestamp is fixed when the object is built.
 * json and toString both walk purchaseList again on every call.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

class RestoredPurchasesEvent(
    val purchaseList: List<PurchaseInfo>,
    val sessionId: Long
) : AnalyticsEvent {

    override val code: String = "sbsr"
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)

        // The transactions array is always written, so an empty purchaseList produces an empty
        // array rather than a missing key.
        val transactionsJArray = JSONArray()
        purchaseList.forEach { purchase ->
            JSONObject().apply {
                accumulate("productID", purchase.productID)
                accumulate("transactionIds", purchase.transactionIds)
            }.let { transactionsJArray.put(it) }
        }
        accumulate("transactions", transactionsJArray)
    }.toString()

    override fun toString() = with(StringBuffer()) {
        append("\n\t code: ").append(code).append('\n')
            .append("\t timestamp: ").append(timestamp).append('\n')
            .append("\t sessionId: ").append(sessionId).append('\n')

        // Headers appear only for non-empty lists. Example: one purchase p1 with ids [t1, t2]
        // prints "productID: p1", then "transactionIds:", then t1 and t2 each on its own line.
        if(purchaseList.isNotEmpty()) append("\t transactions: \n")
        purchaseList.forEach {
            append("\t\t productID: ").append(it.productID).append('\n')

            if(it.transactionIds.length() != 0) append("\t\t transactionIds: \n")
            val count = it.transactionIds.length()
            for(i in 0 until count)
                append("\t\t\t ").append(it.transactionIds[i]).append('\n')
        }

        toString()
    }
}
