/*
 * Stores an A/B test experiment as a database row and reads it back. toList turns the fields into
 * named SQL values, with parameters and conditions written as JSON array text. updateData goes the
 * other way: it merges incoming values and reassigns every field, parsing the JSON with
 * ParametersJsonParser and parseConditions. getColumnTypes gives the column schema, whose "_id"
 * column is rowId, reached through idKey.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.RequestParameter
import com.eltenix.analytics.internal.backend.repository.json.ParametersJsonParser
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.BooleanColumn
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class Experiment(
    var rowId: Long = -1L,
    var projectId: Long = -1L,
    var experimentId: Long = -1L,
    var creationDate: Long = 0L,
    var updateDate: Long = -1L,
    var completionDate: Long = 0L,
    var isTesting: Boolean = false,
    var parameters: List<RequestParameter> = listOf(),
    var conditions: List<Condition> = listOf()
) : DbModel() {

    /**
     * The list is rebuilt on every access, so it always matches getColumnTypes.
     */
    override val modelColumnsTypes: List<SelectParameter>
        get() = getColumnTypes()

    override fun toList(): List<EventParam> {
        // The names here must match getColumnTypes (except "_id") and the lookups in updateData,
        // because values are matched by name alone.
        val values = listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("experimentId", SqlValue.Long(experimentId)),
            EventParam("creationDate", SqlValue.Long(creationDate)),
            EventParam("updateDate", SqlValue.Long(updateDate)),
            EventParam("completionDate", SqlValue.Long(completionDate)),
            EventParam("isTesting", SqlValue.Boolean(isTesting)),
            EventParam("parameters", SqlValue.String(getParameters())),
            EventParam("conditions", SqlValue.String(getConditions()))
        )
        return values
    }

    // Serializes the parameters as a JSON array of {"key", "values"} objects.
    private fun getParameters(): String {
        val parametersArray = JSONArray()
        try {
            parameters.forEach { parameter ->
                val parameterObject = JSONObject()
                // On a fresh object accumulate simply sets the key; a repeated key would turn its
                // value into an array.
                parameterObject.accumulate("key", parameter.key)
                val valuesObject = JSONObject()
                // Each entry of parameter.values becomes one field of the nested "values" object,
                // e.g. ("a", "1") gives {"a":"1"}.
                parameter.values.forEach { (key, value) ->
                    valuesObject.accumulate(key, value)
                }
                parameterObject.accumulate("values", valuesObject)
                parametersArray.put(parameterObject)
            }
        } catch (ex: JSONException) {
            Logger.error(
                "When trying to get json string from \n\t[getParameters] method\nan Error has occurred:",
                exception = ex
            )
        }
        return parametersArray.toString()
    }

    /**
     * Serializes each condition with its own toJson; on a JSONException the conditions added so
     * far are returned.
     */
    private fun getConditions(): String {
        val conditionsArray = JSONArray()
        try {
            conditions.forEach { condition ->
                conditionsArray.put(condition.toJson())
            }
        } catch (ex: JSONException) {
            Logger.error(
                "When trying to get json string from \n\t[getConditions] method\nan Error has occurred:",
                exception = ex
            )
        }
        return conditionsArray.toString()
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Takes a fresh snapshot of the current fields, so every name is present before the
        // incoming values are merged.
        val propertiesMap = toList()
        // Incoming names not in the snapshot are ignored; for a repeated name the last differing
        // value wins, since each match overwrites the snapshot entry.
        eventParams.forEach { newParam ->
            propertiesMap.find { it.name == newParam.name && it.value != newParam.value }
                ?.let {
                    it.value = newParam.value
                }
        }
        // Every field is reassigned from the snapshot, so unchanged fields are written back as
        // they were; each incoming value must be the same SqlValue subtype as the field, or the
        // cast throws.
        propertiesMap.containsName("projectId")?.let {
            projectId = (it.value as SqlValue.Long).value
        }
        propertiesMap.containsName("experimentId")?.let {
            experimentId = (it.value as SqlValue.Long).value
        }
        propertiesMap.containsName("creationDate")?.let {
            creationDate = (it.value as SqlValue.Long).value
        }
        propertiesMap.containsName("updateDate")?.let {
            updateDate = (it.value as SqlValue.Long).value
        }
        propertiesMap.containsName("completionDate")?.let {
            completionDate = (it.value as SqlValue.Long).value
        }
        propertiesMap.containsName("isTesting")?.let {
            isTesting = (it.value as SqlValue.Boolean).value
        }
        propertiesMap.containsName("parameters")?.let {
            // The stored text is parsed again even if unchanged; malformed text throws
            // JSONException out of updateData, because nothing here catches it.
            val jArr = JSONArray((it.value as SqlValue.String).value)
            parameters = ParametersJsonParser().parse(jArr)
        }
        propertiesMap.containsName("conditions")?.let {
            conditions = parseConditions((it.value as SqlValue.String).value)
        }
    }

    /**
     * Maps the model's generic key onto rowId.
     */
    override var idKey: Long
        get() = rowId
        set(value) {
            rowId = value
        }

    companion object {
        fun getColumnTypes(): List<SelectParameter> {
            // "_id" comes first, and the rest follow the same order and names as toList.
            val columnTypes = listOf(
                SelectParameter("_id", LongColumn),
                SelectParameter("projectId", LongColumn),
                SelectParameter("experimentId", LongColumn),
                SelectParameter("creationDate", LongColumn),
                SelectParameter("updateDate", LongColumn),
                SelectParameter("completionDate", LongColumn),
                SelectParameter("isTesting", BooleanColumn),
                SelectParameter("parameters", StringColumn),
                SelectParameter("conditions", StringColumn)
            )
            return columnTypes
        }

        /**
         * Rebuilds conditions from JSON text, keeping only complete entries.
         */
        fun parseConditions(jsonString: String): List<Condition> {
            // Built outside the try, so text that is not a JSON array throws to the caller instead
            // of returning an empty list.
            val conditionsArray = JSONArray(jsonString)
            val result = mutableListOf<Condition>()
            // Any exception in the loop, such as an element that is not a JSONObject, is logged
            // and stops parsing; the conditions already collected are returned.
            try {
                for (j in 0 until conditionsArray.length()) {
                    val searchPath = mutableListOf<String>()
                    val conditionJson = conditionsArray.get(j) as JSONObject
                    val code = if (!conditionJson.isNull("code")) {
                        conditionJson.getString("code")
                    } else {
                        null
                    }
                    if (!conditionJson.isNull("searchPath")) {
                        val jsonArray = conditionJson.getJSONArray("searchPath")
                        for (i in 0 until jsonArray.length()) {
                            // Entries that are not strings are dropped, e.g. ["a", 1] gives ["a"].
                            if (jsonArray.get(i) is String) {
                                searchPath.add(jsonArray.get(i) as String)
                            }
                        }
                    }
                    val conditionsType = if (!conditionJson.isNull("conditionsType")) {
                        val str = conditionJson.getString("conditionsType")
                        // Matched case-insensitively against each entry's value; an unknown string
                        // gives null, so the condition is skipped.
                        ConditionsType.entries.find { it.value.equals(str, true) }
                    } else {
                        null
                    }
                    val comparison = if (!conditionJson.isNull("comparison")) {
                        val objComparison = conditionJson.getJSONObject("comparison")
                        // A comparison needs both key and value; missing either discards it.
                        if (!objComparison.isNull("key") && !objComparison.isNull("value")) {
                            Comparison(
                                key = objComparison.getString("key"),
                                value = objComparison.getString("value")
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // An entry is kept only with a code, a recognized type, a full comparison and
                    // at least one string in searchPath; anything else is silently skipped.
                    if (code != null && comparison != null && conditionsType != null && searchPath.isNotEmpty()) {
                        result.add(
                            Condition(
                                eventCode = code,
                                searchPath = searchPath,
                                conditionsType = conditionsType,
                                comparison = comparison
                            )
                        )
                    }
                }
            } catch (ex: Exception) {
                Logger.error("parseConditionsParam ", exception = ex)
            }
            return result
        }
    }
}
