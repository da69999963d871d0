/*
 * Converts a Resources map into a JSONObject with one key per resource, and attaches it to a
 * parent object only when it is non-null and non-empty.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

fun Resources.toJson(): JSONObject =
    JSONObject().also { json ->
        resources.forEach { json.accumulate(it.key, it.value) }
    }

fun putResources(name: String, resources: Resources?, parentJson: JSONObject) {
    resources?.let {
        val json = it.toJson()
        if (json.length() > 0) {
            parentJson.accumulate(name, json)
        }
    }
}
