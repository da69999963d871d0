/*
 * Converts an A/B-test project row between typed fields and a list of named SQL values. toList
 * turns projectId, version and userProperties into parameters, and writes userProperties as a JSON
 * string. updateData goes the other way: it overlays incoming parameters on that list and reads
 * the fields back from it. createColumns also lists _id, which neither toList nor updateData
 * touches.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.HashUtils
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.NullableStringColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONObject

internal class AbTestsProject(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var version: Long = 0L,
    var userProperties: UserProperties? = null,
) : DbModel() {
    companion object {
        /**
         * Builds a new list on each call, and modelColumnsTypes calls it on every read.
         */
        fun createColumns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", LongColumn),
                SelectParameter("projectId", LongColumn),
                SelectParameter("version", LongColumn),
                SelectParameter("userProperties", NullableStringColumn)
            )
        }
    }

    override val modelColumnsTypes: List<SelectParameter>
        get() = createColumns()

    override fun updateData(eventParams: List<EventParam>) {
        // Starting from the current fields means a name absent from eventParams keeps its present
        // value. Names other than the three known ones are ignored.
        val dbParams = toList()
        //меняем параметры событий на актуальне
        for (eventParam in eventParams) {
            // Only an entry with the same name and a different value is changed; an equal value is
            // already current.
            val foundParam =
                dbParams.find { it.name == eventParam.name && it.value != eventParam.value }
            foundParam?.let { it.value = eventParam.value }
        }
        // обновляем сами параметры
        val projectId = dbParams.containsName("projectId")
        // The cast assumes a SqlValue.Long; any other SqlValue type throws ClassCastException.
        projectId?.let { this.projectId = (it.value as SqlValue.Long).value }

        val version = dbParams.containsName("version")
        version?.let { this.version = (it.value as SqlValue.Long).value }

        val props = dbParams.containsName("userProperties")
        props?.let { param ->
            val value = (param.value as SqlValue.StringOrNull).value
            // A null stored string leaves userProperties as it was. Otherwise the JSON is parsed
            // and only its country key is kept, so {"country":"DE"} gives country DE and {} gives
            // a null country. Malformed JSON throws from the JSONObject constructor.
            value?.let { this.userProperties = UserProperties(JSONObject(it).optString("country", null)) }
        }
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam(
                "projectId",
                SqlValue.Long(projectId)
            ),
            EventParam(
                "version",
                SqlValue.Long(version)
            ),
            EventParam(
                "userProperties",
                SqlValue.StringOrNull(userProperties?.run {
                    // A non-null userProperties with a null country is written as {}, not as null;
                    // only a null userProperties gives null.
                    JSONObject().apply {
                        country?.let { accumulate("country", it) }
                    }.toString()
                })
            )
        )
    }

    override fun equals(other: Any?): Boolean{
        if (this === other) return true
        if (other !is AbTestsProject) return false

        // idKey takes part, so rows with the same data but different ids are unequal.
        if (idKey != other.idKey) return false
        if (projectId != other.projectId) return false
        if (version != other.version) return false
        if (userProperties != other.userProperties) return false

        return true
    }

    override fun hashCode(): Int{
        var result = idKey.hashCode() * 31
        result = HashUtils.combineHash(projectId, result, 31)
        result = HashUtils.combineHash(version, result, 31)
        return result + (userProperties?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "AbTestsProject(idKey=$idKey, projectId=$projectId, version=$version, userProperties=$userProperties)"
    }
}
