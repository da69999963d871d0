/*
 * Stores a per-project flag, as a DbModel row, recording whether a restore event was already sent.
 * getColumns describes the row as _id, projectId and the flag. toList exposes only projectId and
 * the flag. updateData merges incoming params into that list and copies them back into the fields,
 * leaving idKey unchanged.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.BooleanColumn

internal class RestoreMark(
    override var idKey: Long,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean
) : DbModel() {

    companion object {

        fun getColumns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", LongColumn),
                SelectParameter("projectId", LongColumn),
                SelectParameter("alreadySendRestoreEvent", BooleanColumn)
            )
        }
    }

    override val modelColumnsTypes: List<SelectParameter> get() {
        return getColumns()
    }


    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("alreadySendRestoreEvent", SqlValue.Boolean(alreadySendRestoreEvent))
        )
    }

    /**
     * Only params named projectId or alreadySendRestoreEvent take effect. If the value for
     * alreadySendRestoreEvent is not a SqlValue.Boolean, the cast below throws ClassCastException.
     * Example: input [alreadySendRestoreEvent=Boolean(true)] sets the flag to true and leaves
     * projectId as it was.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = this.toList()

        // Apply changed values onto this model's params, then read them back into the fields
        for (new in eventParams)
            params.firstOrNull {
                (it.name == new.name && it.value != new.value)
            }?.value = new.value

        params.containsName("projectId")?.let {
            projectId = (it.value as SqlValue.Long).value
        }

        params.containsName("alreadySendRestoreEvent")?.let {
            alreadySendRestoreEvent = (it.value as SqlValue.Boolean).value
        }
    }
}
