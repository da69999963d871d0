package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.ResourceAccrualType
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Resources spent, earned and bought on the current level (levelResource rows, userId =
 * users._id), summed into the level-up event.
 */
internal class LevelResourceService(private val factory: ServicesFactory) {

    /**
     * Stores the resource; a userId of -1 means the active user.
     */
    fun addLevelResource(resource: LevelResource) {
        if (resource.userId == -1L) resource.userId = activeUserKey()
        factory.dao.insert(TABLE, resource)
    }

    fun getSpendResources(currencies: Int): Resources? = getResources(ResourceAccrualType.Spent, currencies)

    fun getEarnedResources(currencies: Int): Resources? = getResources(ResourceAccrualType.Earned, currencies)

    fun getBoughtResources(currencies: Int): Resources? = getResources(ResourceAccrualType.Bought, currencies)

    fun removeResourcesForActiveUser() {
        factory.dao.delete(TABLE, userWhere(activeUserKey()))
    }

    fun removeInactiveUsers(users: List<User>) {
        users.forEach { factory.dao.delete(TABLE, userWhere(it.idKey)) }
    }

    fun removeAllResources() {
        factory.dao.delete(TABLE)
    }

    /**
     * The active user's amounts of one type summed per currency name, keeping only the first
     * `currencies` names in the order they were stored; null when there are none.
     */
    private fun getResources(type: ResourceAccrualType, currencies: Int): Resources? {
        val where = userWhere(activeUserKey()) + EventParam("type", SqlValue.Long(type.value))
        // updateData reads back neither userId nor type, so each row gets them from the filter.
        val rows = factory.dao.select(TABLE, where, orderBy = "_id") { LevelResource(-1L, -1L, type, "", 0L) }
        val names = rows.map { it.name }.distinct().take(currencies).toSet()
        val sums = rows.filter { it.name in names }
            .groupBy { it.name }
            .mapValues { (_, nameRows) -> nameRows.sumOf { it.amount } }
        return if (sums.isEmpty()) null else Resources(sums)
    }

    private fun activeUserKey(): Long = factory.userService.activeUser.idKey

    private fun userWhere(userKey: Long) = listOf(EventParam("userId", SqlValue.Long(userKey)))

    private companion object {
        const val TABLE = "levelResource"
    }
}
