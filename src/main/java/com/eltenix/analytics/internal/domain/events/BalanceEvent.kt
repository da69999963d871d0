/*
 * Models a balance snapshot at a level as an event with code cb. json renders it as a JSON string,
 * and toString renders it as a tab-indented log dump. The resources part of the JSON is added by
 * putResources.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class BalanceEvent(
    val sessionId: Long,
    val balance: Resources?,
    val level: Int
) : AnalyticsEvent {
    override val code: String
        get() = "cb"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            putResources("balance", balance, this)
        }.toString()
    override fun toString(): String {
        return buildString {
            append("\n")
            append("\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t sessionId: ").append(sessionId).append("\n")
            append("\t level: ").append(level).append("\n")
            // A null balance, or one with no resources, ends the dump after the level line.
            // return@buildString leaves only the lambda, so the text built so far is still
            // returned.
            if (balance == null || balance.resources.isEmpty())
                return@buildString
            append("\t balance: ").append("\n")
            balance.resources.forEach {
                append("\t\t")
                append("resource: ").append(it.key).append(" amount: ").append(it.value)
                append(" ").append("\n")
            }
        }
    }

    private val timestamp = System.currentTimeMillis()
}
