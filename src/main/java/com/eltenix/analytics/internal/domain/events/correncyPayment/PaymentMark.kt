/*
 * Stores an order id for a project as a DbModel database row. getColumns describes the row as _id,
 * projectId and orderId. toList yields only projectId and orderId as EventParams. updateData
 * merges incoming params into that list and copies them back into the fields, so an update never
 * changes idKey. equals and hashCode compare all three fields.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class PaymentMark(
    override var idKey: Long,
    var projectId: Long,
    var orderId: String
) : DbModel() {

    companion object {

        /**
         * Gives the column names and types of a row, in order; it includes _id, which toList
         * leaves out.
         */
        fun getColumns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", LongColumn),
                SelectParameter("projectId", LongColumn),
                SelectParameter("orderId", StringColumn)
            )
        }
    }

    override val modelColumnsTypes: List<SelectParameter> get() {
        return getColumns()
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if((other is PaymentMark)) {
            if (idKey != other.idKey) return false
            if (projectId != other.projectId) return false
            if (orderId != other.orderId) return false

            return true
        }else return false
    }

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + projectId.hashCode()
        result = 31 * result + orderId.hashCode()
        return result
    }

    /**
     * Builds new EventParam objects on every call, so changing them has no effect on the fields
     * until updateData reads them back.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("orderId", SqlValue.String(orderId))
        )
    }

    override fun toString(): String {
        return "PaymentMark(idKey=$idKey, projectId=$projectId, orderId=$orderId)"
    }

    /**
     * Only params named projectId or orderId take effect, and other names are ignored. If a param
     * has a matching name but a different SqlValue kind, the cast below throws ClassCastException.
     * Example: with fields projectId=5 and input [projectId=Long(7)], projectId becomes 7 and
     * orderId stays unchanged.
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

        params.containsName("orderId")?.let {
            orderId = (it.value as SqlValue.String).value
        }
    }
}
