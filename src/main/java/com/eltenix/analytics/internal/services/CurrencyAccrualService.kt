package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Pending currency accruals (currencyAccrualResources rows, userId = users._id) until they are
 * sent as a currency accrual event.
 */
internal class CurrencyAccrualService(private val factory: ServicesFactory) {

    /**
     * Whether the active user has pending accruals.
     */
    val isContainsCurrencyAccrual: Boolean
        get() = factory.dao.count(TABLE, userWhere(activeUserKey())) > 0

    /**
     * Stores the accrual; a userId of -1 means the active user.
     */
    fun addCurrencyAccrual(accrual: CurrencyAccrual) {
        if (accrual.userId == -1L) accrual.userId = activeUserKey()
        factory.dao.insert(TABLE, accrual)
    }

    /**
     * Earned amounts by source, then by currency name; null user means the active user and
     * null result means nothing earned.
     */
    fun getEarnedResources(currencies: Int, user: User?): Map<String, Resources>? =
        getResources(DTDAccrualType.Earned, currencies, user)

    /**
     * Bought amounts, grouped like getEarnedResources.
     */
    fun getBoughtResources(currencies: Int, user: User?): Map<String, Resources>? =
        getResources(DTDAccrualType.Bought, currencies, user)

    /**
     * The latest accrual timestamp of the user, or null when the user has none.
     */
    fun getLastCreatedTime(user: User): Long? =
        factory.dao.select(TABLE, userWhere(user.idKey)) { emptyAccrual(DTDAccrualType.Earned) }
            .maxOfOrNull { it.timestamp }

    fun removeResources(user: User) {
        factory.dao.delete(TABLE, userWhere(user.idKey))
    }

    fun removeResourcesForActiveUser() {
        factory.dao.delete(TABLE, userWhere(activeUserKey()))
    }

    fun removeInactiveUsers(users: List<User>) {
        users.forEach { removeResources(it) }
    }

    fun removeAllResources() {
        factory.dao.delete(TABLE)
    }

    /**
     * Sums the amounts of one type per source and currency name, keeping only the first
     * `currencies` currency names in the order they were stored.
     */
    private fun getResources(type: DTDAccrualType, currencies: Int, user: User?): Map<String, Resources>? {
        val where = userWhere(user?.idKey ?: activeUserKey()) + EventParam("type", SqlValue.Long(type.value))
        // type is not read back by updateData, so each row gets it from the filter.
        val rows = factory.dao.select(TABLE, where, orderBy = "_id") { emptyAccrual(type) }
        val names = rows.map { it.name }.distinct().take(currencies).toSet()
        return rows.filter { it.name in names }
            .groupBy { it.source }
            .mapValues { (_, sourceRows) ->
                Resources(sourceRows.groupBy { it.name }.mapValues { (_, nameRows) -> nameRows.sumOf { it.amount } })
            }
            .takeIf { it.isNotEmpty() }
    }

    private fun activeUserKey(): Long = factory.userService.activeUser.idKey

    private fun userWhere(userKey: Long) = listOf(EventParam("userId", SqlValue.Long(userKey)))

    private fun emptyAccrual(type: DTDAccrualType) = CurrencyAccrual(-1L, -1L, type, "", 0L, "", 0L)

    private companion object {
        const val TABLE = "currencyAccrualResources"
    }
}
