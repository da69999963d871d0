package com.eltenix.analytics.internal.backend.repository.json

import com.eltenix.analytics.internal.backend.repository.RequestParameter
import org.json.JSONArray
import org.json.JSONException

/**
 * The inverse of Experiment's parameter serialization: each {"key", "values": {name: value}}
 * element becomes a RequestParameter.
 */
internal class ParametersJsonParser {

    /**
     * Throws on a malformed element (not an object, or without "key" or "values").
     */
    @Throws(JSONException::class)
    fun parse(array: JSONArray): List<RequestParameter> {
        val result = ArrayList<RequestParameter>(array.length())
        for (i in 0 until array.length()) {
            val parameterObject = array.getJSONObject(i)
            val key = parameterObject.getString("key")
            val values = parameterObject.getJSONObject("values")
            result.add(RequestParameter(key, values.keys().asSequence().associateWith { values.get(it) }))
        }
        return result
    }
}
