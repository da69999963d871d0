package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.fromJson
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray

/**
 * The active user's people card (peopleCards row, userId = users._id): its parameters, the keys
 * changed since the last people event, and the updated/cleared marks.
 */
internal class PeopleService(private val factory: ServicesFactory) {

    /**
     * Whether the card changed since the last people event.
     */
    fun isNeedToSend(): Boolean = loadCard().updated

    fun isNeedToClear(): Boolean = loadCard().cleared

    /**
     * All parameters, or only those of the changed keys.
     */
    fun getParameters(all: Boolean): Map<String, PeopleParameter> {
        val card = loadCard()
        return if (all) card.properties else card.properties.filterKeys { it in card.changedKeys }
    }

    fun getParameter(key: String): PeopleParameter? = loadCard().properties[key]

    /**
     * Sets or, with PeopleParameterEmpty, unsets the key and marks the card for sending.
     */
    fun setParameter(key: String, value: PeopleParameter) = changeCard {
        properties = properties + (key to value)
        if (key !in changedKeys) changedKeys = changedKeys + key
        updated = true
    }

    /**
     * Empties the card; the next people event carries the clear.
     */
    fun clearUser() = changeCard {
        properties = emptyMap()
        changedKeys = emptyList()
        cleared = true
        updated = true
    }

    fun clearChangedKeys() = changeCard { changedKeys = emptyList() }

    /**
     * Drops the unset parameters once they have been sent as null.
     */
    fun removeNulls() = changeCard { properties = properties.filterValues { it !is PeopleParameterEmpty } }

    fun unmarkUpdated() = changeCard { updated = false }

    fun unmarkCleared() = changeCard { cleared = false }

    fun removeInactiveUsers(users: List<User>) {
        users.forEach { factory.dao.delete(TABLE, userWhere(it.idKey)) }
    }

    private fun changeCard(change: PeopleCard.() -> Unit) {
        val card = loadCard().apply(change)
        if (card.idKey == -1L) factory.dao.insert(TABLE, card) else factory.dao.update(TABLE, card)
    }

    /**
     * The stored card of the active user, or a new unsaved one (idKey -1). updateData restores
     * neither properties nor changedKeys, so both are rebuilt from their columns.
     */
    private fun loadCard(): PeopleCard {
        val userKey = factory.userService.activeUser.idKey
        val record = factory.dao.select(TABLE, PeopleCard.columns(), userWhere(userKey)).firstOrNull()
            ?: return PeopleCard(userId = userKey)
        return PeopleCard().apply {
            updateData(record.data)
            idKey = (record.findValue("_id") as SqlValue.Long).value
            properties = fromJson(json)
            changedKeys = (record.findValue("changedKeys") as? SqlValue.String)?.value
                ?.let { text -> JSONArray(text).let { array -> (0 until array.length()).map { array.getString(it) } } }
                ?: emptyList()
        }
    }

    private fun userWhere(userKey: Long) = listOf(EventParam("userId", SqlValue.Long(userKey)))

    private companion object {
        const val TABLE = "peopleCards"
    }
}
