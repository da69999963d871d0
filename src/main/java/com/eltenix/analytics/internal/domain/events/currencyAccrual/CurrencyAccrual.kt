/*
 * Maps one currency accrual record to a database row. AccrualColumns lists the seven columns that
 * are read back, including "_id", while toList produces the six writable values without the key.
 * updateData merges incoming name/value pairs into that list and copies the results back into the
 * mutable fields. The accrual type is stored as its Long value and, being a val, is never changed
 * by updates.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.StringBuilderFactory
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class CurrencyAccrual(
    override var idKey: Long,
    override var userId: Long,
    val type: DTDAccrualType,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long
) : DbModel(), IDeleteByUserId {


    /**
     * One column description is shared by all instances, but modelColumnsTypes still builds a new
     * list on every read.
     */
    companion object {
        val columns = AccrualColumns()
    }

    override val modelColumnsTypes: List<SelectParameter>
        get() = columns.columns()

    /**
     * The order matches the columns after "_id". idKey is left out, so this list never carries the
     * row key. The type is written as type.value, a Long.
     */
    override fun toList(): List<EventParam> {
        val result = mutableListOf<EventParam>()
        result.add(EventParam("userId", SqlValue.Long(userId)))
        result.add(EventParam("type", SqlValue.Long(type.value)))
        result.add(EventParam("name", SqlValue.String(name)))
        result.add(EventParam("amount", SqlValue.Long(amount)))
        result.add(EventParam("source", SqlValue.String(source)))
        result.add(EventParam("timestamp", SqlValue.Long(timestamp)))
        return result
    }

    /**
     * Unlike the event classes, this includes idKey, so the same data under two row keys is
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrencyAccrual) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false
        if (source != other.source) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    class AccrualColumns() {
        fun columns(): List<SelectParameter> {

            return listOf(
                SelectParameter("_id", LongColumn),
                SelectParameter("userId", LongColumn),
                SelectParameter("type", LongColumn),
                SelectParameter("name", StringColumn),
                SelectParameter("amount", LongColumn),
                SelectParameter("source", StringColumn),
                SelectParameter("timestamp", LongColumn)
            )
        }
    }

    /**
     * The log text covers userId, type, name, amount and source only. idKey and timestamp are
     * omitted.
     */
    override fun toString(): String {
        return StringBuilderFactory.create("\t\t \n\tuserId:").append(userId)
            .append("\n\ttype:").append(type)
            .append("\n\tname:").append(name)
            .append("\n\tamount:").append(amount)
            .append("\n\tsource:").append(source)
            .toString()
    }

    /**
     * Works on a fresh copy of the current fields. Each incoming param replaces the entry with the
     * same name whose value differs, and unknown names are ignored. For example, amount 10 with an
     * incoming ("amount", Long(25)) yields amount 25. A "type" param updates the copy but never
     * the field.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { param ->
            val p = params.firstOrNull { it.name == param.name && it.value != param.value }
            p?.value = param.value
        }

        // These casts assume each incoming value keeps its column's type. For example, a
        // SqlValue.String sent for "amount" throws ClassCastException.
        params.containsName("userId")?.let {
            this.userId = (it.value as SqlValue.Long).value
        }
        params.containsName("name")?.let {
            this.name = (it.value as SqlValue.String).value
        }
        params.containsName("amount")?.let {
            this.amount = (it.value as SqlValue.Long).value
        }
        params.containsName("source")?.let {
            this.source = (it.value as SqlValue.String).value
        }
        params.containsName("timestamp")?.let {
            this.timestamp = (it.value as SqlValue.Long).value
        }
    }
}
