/*
 * Models a finished progression as an analytics event with the fixed code "pe". json and toString
 * both read the same fields, with the result's optional fields and the two resource sets written
 * only when present. The timestamp is taken once at construction, so repeated reads of json agree
 * with each other.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.domain.events.putResources
import org.json.JSONObject

/**
 * A finished progression. The result's fields are written flat next to the name; null fields and
 * empty resources are left out.
 */
internal data class ProgressionFinishEvent(
    val sessionId: Long,
    val level: Int,
    val name: String,
    val result: ProgressionResult,
    val spent: Resources,
    val earned: Resources
) : AnalyticsEvent {

    /**
     * A getter, so every instance reports "pe" and the value is not a constructor argument.
     */
    override val code: String
        get() = "pe"

    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Rebuilt on every read. Example: result (true, 30, null, "menu") gives successfulCompletion
     * true, duration 30 and source "menu", with no difficulty key. Each key is written once, so
     * accumulate never turns a value into an array.
     */
    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("level", level)
            obj.accumulate("name", name)
            obj.accumulate("successfulCompletion", result.successfulCompletion)
            // accumulate with a null value leaves the key out.
            obj.accumulate("duration", result.duration)
            obj.accumulate("difficulty", result.difficulty)
            obj.accumulate("source", result.source)
            // The spent and earned resource sets go under their own keys, written by the shared
            // putResources helper.
            putResources("spent", spent, obj)
            putResources("earned", earned, obj)
            return obj.toString()
        }

    /**
     * A tabbed text for logs that mirrors json. Each null result field drops its line, and an
     * empty resource map drops its whole section.
     */
    override fun toString(): String {
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t sessionId: ").append(sessionId).append("\n")
            append("\t level: ").append(level).append("\n")
            append("\t name: ").append(name).append("\n")
            append("\t successfulCompletion: ").append(result.successfulCompletion).append("\n")
            result.duration?.let { append("\t duration: ").append(it).append("\n") }
            result.difficulty?.let { append("\t difficulty: ").append(it).append("\n") }
            result.source?.let { append("\t source: ").append(it).append("\n") }
            if (spent.resources.isNotEmpty()) {
                append("\t spent: \n")
                // Each resource gets one line with its name and amount.
                spent.resources.forEach { append("\t\tresource: ${it.key} amount: ${it.value} \n") }
            }
            if (earned.resources.isNotEmpty()) {
                append("\t earned: \n")
                earned.resources.forEach { append("\t\tresource: ${it.key} amount: ${it.value} \n") }
            }
        }
    }
}
