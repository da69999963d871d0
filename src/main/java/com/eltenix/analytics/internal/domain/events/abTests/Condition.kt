/*
 * Holds one condition: an event code, a path of keys, a ConditionsType, a key/value comparison and
 * a checked flag. toJson renders every field except isChecked as a JSON object, while equality and
 * hashing include isChecked.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONObject

internal class Condition(
    var eventCode: String = "",
    val searchPath: MutableList<String> = mutableListOf<String>(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false,
) {
    fun toJson(): JSONObject {
        val result = JSONObject()
        // Each key is added only once to a fresh object, so accumulate sets a single value here
        // and never builds an array.
        result.accumulate("code", eventCode)

        val array = JSONArray()
        for (el in searchPath) {
            array.put(el)
        }

        result.accumulate("searchPath", array)
        // The enum constant itself is passed here, not its value string.
        result.accumulate("conditionsType", conditionsType)
        val comparisonRes = JSONObject()
        comparisonRes.accumulate("key", comparison.key)
        comparisonRes.accumulate("value", comparison.value)

        result.accumulate("comparison", comparisonRes)

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Condition) return false

        if (eventCode != other.eventCode) return false
        // searchPath compares by content and order. It and the var fields feed hashCode, so
        // changing them after a Condition is placed in a hash set leaves it under its old hash.
        if (searchPath != other.searchPath) return false
        if (conditionsType != other.conditionsType) return false
        if (comparison != other.comparison) return false
        if (isChecked != other.isChecked) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventCode.hashCode()
        result = 31 * result + searchPath.hashCode()
        result = 31 * result + conditionsType.hashCode()
        result = 31 * result + comparison.hashCode()
        result = 31 * result + (if (isChecked) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "Condition(eventCode=$eventCode, searchPath=$searchPath, conditionsType=$conditionsType, comparison=$comparison, isChecked=$isChecked)"
    }

}
