/*
 * Serializes a map of People parameters to a JSON array string and parses such a string back into
 * a mutable map. toJson writes each entry as its own one-key object, and fromJson reads every key
 * of every object in that array, so both functions rely on that array-of-objects layout.
 */
package com.eltenix.analytics.internal.domain.events.people

import org.json.JSONArray
import org.json.JSONObject

fun Map<String, PeopleParameter>.toJson(): String {
    val json = JSONArray()
    this.forEach {
        // For example, an age Long of 30 and an Empty note give [{"age":30},{"note":null}], in the
        // map's iteration order.
        when (it.value) {
            is PeopleParameterString -> json.put(JSONObject().accumulate(it.key, (it.value as PeopleParameterString).value))
            is PeopleParameterLong -> json.put(JSONObject().accumulate(it.key, (it.value as PeopleParameterLong).value))
            is PeopleParameterBoolean -> json.put(JSONObject().accumulate(it.key, (it.value as PeopleParameterBoolean).value))
            is PeopleParameterDouble -> json.put(JSONObject().accumulate(it.key, (it.value as PeopleParameterDouble).value))
            is PeopleParameterEmpty -> json.put(JSONObject().accumulate(it.key, JSONObject.NULL))
        }
    }
    return json.toString()
}

fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    val parameters = mutableMapOf<String, PeopleParameter>()
    // An empty string or empty array returns an empty map without parsing; a key repeated in a
    // later object overwrites the earlier value.
    if (json != "" && json != "[]") {
        val parametersArray = JSONArray(json)
        for (i in 0 until parametersArray.length()) {
            (parametersArray.get(i) as JSONObject).apply {
                keys().forEach { key ->
                    if (isNull(key)) {
                        parameters[key] = PeopleParameterEmpty()
                    } else {
                        // org.json yields Int for small whole numbers, so those are widened into
                        // Long parameters; values of any other type are not added.
                        when (val value = get(key)) {
                            is Double -> parameters[key] = PeopleParameterDouble(value)
                            is Long -> parameters[key] = PeopleParameterLong(value)
                            is Boolean -> when (key) {
                                "cheater" -> parameters[key] = PeopleParameterBoolean(value)
                                else -> parameters[key] = PeopleParameterBoolean(value)
                            }
                            is String -> parameters[key] = PeopleParameterString(value)
                            is Int -> parameters[key] = PeopleParameterLong(value.toLong())
                        }
                    }
                }
            }
        }
    }
    return parameters
}
