/*
 * Holds a user's people properties as one database row. toList turns the fields into named
 * SqlValue parameters in the same order as the Schema columns after _id. updateData merges
 * incoming parameters back into the fields through that list. Schema gives each column's storage
 * type for reads.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.BooleanColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import org.json.JSONArray

internal data class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: Map<String, PeopleParameter> = mutableMapOf(),
    var changedKeys: List<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false
) : DbModel() {

    override fun toString(): String {
        return "PeopleCard(idKey=$idKey, userId=$userId, json=$json, properties=$properties, " +
                "changedKeys=$changedKeys, updated=$updated, cleared=$cleared)"
    }

    /**
     * Starts from a toList snapshot, overwrites values whose names match, then reads the entries
     * back with hard casts, so a parameter of the wrong SqlValue type throws ClassCastException.
     * Names not in the snapshot are ignored, and for a repeated name the last value wins.
     * properties and changedKeys are never read back. For example, passing only
     * updated=Boolean(true) sets updated to true, keeps userId, and sets json to
     * properties.toJson().
     */
    override fun updateData(eventParams: List<EventParam>) {
        val basicModel: List<EventParam> = this.toList()
        // Copy every changed value onto the matching parameter of this card
        for (param: EventParam in eventParams) {
            basicModel.firstOrNull {
                it.name == param.name && it.value != param.value
            }?.let {
                it.value = param.value
            }
        }
        basicModel.containsName("userId")?.let { it ->
            userId = (it.value as SqlValue.Long).value
        }

        basicModel.containsName("json")?.let { it ->
            json = (it.value as SqlValue.String).value
        }

        basicModel.containsName("userId")?.let { it ->
            userId = (it.value as SqlValue.Long).value
        }

        basicModel.containsName("updated")?.let { it ->
            updated = (it.value as SqlValue.Boolean).value
        }

        basicModel.containsName("cleared")?.let { it ->
            cleared = (it.value as SqlValue.Boolean).value
        }
    }

    override fun toList(): List<EventParam> {
        // The json column is filled from properties.toJson() rather than from the json field.
        // changedKeys is stored as the string form of a JSON array, for example ["a","b"].
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("json", SqlValue.String(properties.toJson())),
            EventParam("changedKeys",
                SqlValue.String(JSONArray().apply {
                changedKeys.forEach { put(it) }
            }.toString())),
            EventParam("updated", SqlValue.Boolean(updated)),
            EventParam("cleared", SqlValue.Boolean(cleared))
        )
    }

    override val modelColumnsTypes: List<SelectParameter>
        get() = columns()

    companion object Schema {
        fun columns(): List<SelectParameter> = listOf(
            SelectParameter("_id", LongColumn),
            SelectParameter("userId", LongColumn),
            SelectParameter("json", StringColumn),
            SelectParameter("changedKeys", StringColumn),
            SelectParameter("updated", BooleanColumn),
            SelectParameter("cleared", BooleanColumn)
        )
    }
}
