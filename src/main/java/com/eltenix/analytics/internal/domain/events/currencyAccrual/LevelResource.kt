/*
 * Maps one per-user resource amount, tagged with a ResourceAccrualType, to a database row.
 * SpendColumns lists five columns including "_id", and toList supplies the four writable values
 * without idKey. updateData merges incoming params into that list. Only name and amount are copied
 * back, so userId and type stay as constructed.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.StringBuilderFactory
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class LevelResource(
    override var idKey: Long,
    override var userId: Long,
    val type: ResourceAccrualType,
    var name: String,
    var amount: Long
) : DbModel(), IDeleteByUserId {

    /**
     * Shared by all instances, though each modelColumnsTypes read still builds a new list.
     */
    companion object {
        val columns = SpendColumns()
    }


    override val modelColumnsTypes: List<SelectParameter>
        get() = columns.columns()

    override fun toList(): List<EventParam> {
        val result = mutableListOf<EventParam>()
        result.add(EventParam("userId", SqlValue.Long(userId)))
        // Stored as the enum's code: 0 for Earned, 1 for Bought, 2 for Spent.
        result.add(EventParam("type", SqlValue.Long(type.value)))
        result.add(EventParam("name", SqlValue.String(name)))
        result.add(EventParam("amount", SqlValue.Long(amount)))
        return result
    }

    /**
     * idKey takes part, so rows with equal data but different keys are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelResource) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false

        return true
    }

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    class SpendColumns() {
        fun columns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", LongColumn),
                SelectParameter("userId", LongColumn),
                SelectParameter("type", LongColumn),
                SelectParameter("name", StringColumn),
                SelectParameter("amount", LongColumn)
            )
        }
    }

    /**
     * The log text omits idKey.
     */
    override fun toString(): String {
        return StringBuilderFactory.create("\t\t \n\tuserId:").append(userId)
            .append("\n\ttype:").append(type)
            .append("\n\tname:").append(name)
            .append("\n\tamount:").append(amount)
            .toString()
    }

    /**
     * Merges the same way as CurrencyAccrual. Each incoming param replaces a same-named entry
     * whose value differs, later duplicates win, and unknown names are ignored. For example,
     * amount 3 with ("amount", Long(7)) gives amount 7, while a "userId" param changes only the
     * copy.
     */
    override fun updateData(eventParams: List<EventParam>) {

        val params = this.toList()
        eventParams.forEach { param ->
            val p =
                params.firstOrNull { it.name == param.name && it.value != param.value }
            p?.value = param.value
        }

        params.containsName("name")?.let {
            this.name = (it.value as SqlValue.String).value
        }
        // Throws ClassCastException if "amount" arrives as anything other than a SqlValue.Long.
        params.containsName("amount")?.let {
            this.amount = (it.value as SqlValue.Long).value
        }
    }
}
