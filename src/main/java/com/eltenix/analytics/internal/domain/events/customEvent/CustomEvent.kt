/*
 * Builds a named custom analytics event, tagged with a level and a session, and renders it in two
 * forms. The json getter builds a new org.json object with code "ce" on every read. toString
 * builds indented multi-line text for logs. Parameters and inProgress entries appear only when
 * they are non-null and non-empty.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

data class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any?>?,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override val code: String
        get() = "ce"

    /**
     * This is declared in the class body, so it is fixed when the instance is built and is left
     * out of equals, hashCode and copy. A copy therefore gets a new time.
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
            // Each key is added once, so accumulate acts like put here. An empty map is left out
            // in the same way as null.
            parameters?.takeIf { it.isNotEmpty() }?.let {
                obj.accumulate("parameters", JSONObject().apply {
                    it.forEach { (key, value) -> accumulate(key, value) }
                })
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let {
                obj.accumulate("inProgress", JSONArray().apply { it.forEach { put(it) } })
            }

            return obj.toString()
        }

    override fun toString(): String {
        val stringBuilder = StringBuffer().apply {
            append("\n\t code: ${code}\n")
                .append("\t timestamp: $timestamp\n")
                .append("\t level: $level\n")
                .append("\t sessionId: $sessionId\n")
                .append("\t name: $name\n")
            parameters?.takeIf {
                it.isNotEmpty()
            }?.let {
                append("\t parameters: \n")
                it.forEach { (key, value) ->
                    if (key.isNotEmpty()) {
                        append("\t\tparameter key: $key value: $value \n")
                    }
                }
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let {
                append("\t inProgress: $inProgress\n")
            }
        }
        return stringBuilder.toString()
    }
}
