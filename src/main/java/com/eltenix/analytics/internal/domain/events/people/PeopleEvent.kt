/*
 * Carries a snapshot of typed people parameters for a session and level, serialised under code
 * "pl". The json getter maps each PeopleParameter subtype to its plain JSON value. toString prints
 * each key with rawValue() for logs.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONObject

data class PeopleEvent(
    val level: Int,
    val sessionId: Long,
    val parameters: Map<String, PeopleParameter>?,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override val code: String = "pl"

    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val obj = JSONObject()

            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("level", level)
            obj.accumulate("sessionId", sessionId)

            // Unlike CustomEvent, a null map is written as an explicit JSON null and an empty map
            // as {}, so the parameters key is always present.
            if (parameters == null) {
                obj.accumulate("parameters", JSONObject.NULL)
            } else {
                obj.accumulate("parameters", JSONObject().apply {
                    // Empty parameters are stored as JSONObject.NULL. This keeps their key in the
                    // output with a null value instead of dropping it.
                    parameters.forEach { (key, value) ->
                        when (value) {
                            is PeopleParameterString -> accumulate(key, value.value)
                            is PeopleParameterLong -> accumulate(key, value.value)
                            is PeopleParameterBoolean -> accumulate(key, value.value)
                            is PeopleParameterDouble -> accumulate(key, value.value)
                            is PeopleParameterEmpty -> accumulate(key, JSONObject.NULL)
                        }
                    }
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
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            parameters?.takeIf {
                it.isNotEmpty()
            }?.let { p ->
                append("\t parameters: \n")
                val list = p.map {
                    "\t\tkey: ${it.key} value: ${it.value.rawValue()}"
                }
                // Entries are joined without a trailing newline, which is why the inProgress line
                // below starts with one. An empty map prints nothing here, though json still
                // writes {}.
                append(list.joinToString(",\n"))
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let {
                append("\n\t inProgress: $inProgress\n")
            }
        }
        return stringBuilder.toString()
    }
}
