package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.EltenixIds
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionLocation
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.IntColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.NullableLongColumn
import com.eltenix.analytics.internal.storage.sqlite.NullableStringColumn
import com.eltenix.analytics.internal.storage.sqlite.ProjectsTable
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.UsersTable

/**
 * The users of the project: users rows, the active one (projects.activeUserId), their tutorial
 * marks and level. The default user has the user id "" and is created on first use. The backend
 * ids in deviceIdentifiers belong to the active user, so a user switch clears them for a new
 * identification. The progression in progress and the balance mark are kept in memory.
 */
internal class UserService(private val factory: ServicesFactory) {

    /**
     * Called with the previous User when activateUser switches to another user.
     */
    var onUserChanged: ((User) -> Unit)? = null

    /**
     * users._id of the active user, once read.
     */
    @Volatile
    private var activeKey: Long? = null

    /**
     * users._id → the session id under which that user sent its current balance.
     */
    private val balanceMarks = mutableMapOf<Long, Long?>()

    /**
     * The progression started and not yet finished.
     */
    @Volatile
    var location: ProgressionLocation? = null
        private set

    /**
     * The active users row; the default user is created and activated when there is none.
     */
    val activeUser: User
        get() = activeRow().toUser()

    val activeUserId: String?
        get() = activeRow().userId.orEmpty()

    /**
     * users.previousUserId of the active user (set by replaceUserId).
     */
    val previousUserId: String?
        get() = activeRow().previousUserId

    val isDefaultUser: Boolean
        get() = activeRow().userId.isNullOrEmpty()

    /**
     * users.level of the active user.
     */
    var userLevel: Int
        get() = activeRow().level
        set(value) = updateUser(activeRow().idKey, EventParam(UsersTable.LEVEL, SqlValue.Int(value)))

    /**
     * Every user of the project except the active one.
     */
    val inactiveUsers: List<User>
        get() {
            val currentKey = activeRow().idKey
            return rows().filter { it.idKey != currentKey }.map { it.toUser() }
        }

    val isBalanceSentForActiveUser: Boolean
        get() {
            val key = activeRow().idKey
            val sessionId = factory.activityService.sessionId
            synchronized(balanceMarks) {
                return balanceMarks.containsKey(key) && balanceMarks[key] == sessionId
            }
        }

    fun getAllUsers(): List<User> = rows().map { it.toUser() }

    /**
     * Makes the user with this id active, creating its row when there is none ("" is the default
     * user). On a switch, the stored backend ids are cleared and onUserChanged gets the previous
     * user.
     */
    fun activateUser(userId: String) {
        val previous = activeRow()
        if (previous.userId.orEmpty() == userId) return

        val target = rows().firstOrNull { it.userId.orEmpty() == userId } ?: insertUser(userId)
        setActive(target.idKey)
        factory.projectService.setEltenixIds(EltenixIds())
        Logger.debug("User [$userId] activated")
        onUserChanged?.invoke(previous.toUser())
    }

    /**
     * Renames the user; the old id is kept as its previousUserId. Renaming the active user clears
     * the stored backend ids, so the next identification carries both ids.
     */
    fun replaceUserId(user: User, newUserId: String) {
        updateUser(
            user.idKey,
            EventParam(UsersTable.USER_ID, SqlValue.String(newUserId)),
            EventParam(UsersTable.PREVIOUS_USER_ID, SqlValue.StringOrNull(user.userId)),
            EventParam(UsersTable.IS_DEFAULT_USER, SqlValue.Boolean(newUserId.isEmpty()))
        )
        if (user.idKey == activeRow().idKey) factory.projectService.setEltenixIds(EltenixIds())
    }

    /**
     * Deletes the users rows and tutorial marks of these users; the active user is kept.
     */
    fun removeInactiveUsersData(users: List<User>) {
        val currentKey = activeRow().idKey
        users.filter { it.idKey != currentKey }.forEach { user ->
            val byUser = listOf(EventParam(TUTORIAL_USER_ID, SqlValue.Long(user.idKey)))
            factory.dao.delete(TUTORIAL_TABLE, byUser)
            factory.dao.delete(UsersTable.USERS_TABLE, listOf(EventParam("_id", SqlValue.Long(user.idKey))))
            synchronized(balanceMarks) { balanceMarks.remove(user.idKey) }
        }
    }

    fun hasElteNixIds(): Boolean = factory.projectService.eltenixIds.eltenixId != null

    /**
     * True when stored ids have no timestamp or one older than ID_LIFETIME_MS.
     */
    fun needResetElteNixIds(): Boolean {
        val ids = factory.projectService.eltenixIds
        if (ids.eltenixId == null) return false
        val timestamp = ids.eltenixIdTimestamp ?: return true
        return System.currentTimeMillis() - timestamp > ID_LIFETIME_MS
    }

    /**
     * True while the backend has given an eltenix id but no cross-platform id yet, so each start
     * asks again.
     */
    fun alwaysNeedRequest(): Boolean {
        val ids = factory.projectService.eltenixIds
        return ids.eltenixId != null && ids.crossPlatformEltenixId == null
    }

    /**
     * Marks (true) or unmarks (false) the current balance as sent by the active user in the
     * current session.
     */
    fun changeCurBalanceSentMark(sent: Boolean) {
        val key = activeRow().idKey
        val sessionId = factory.activityService.sessionId
        synchronized(balanceMarks) {
            if (sent) balanceMarks[key] = sessionId else balanceMarks.remove(key)
        }
    }

    /**
     * users.isResourceAggregationEnable of the active user.
     */
    fun resourceAggregation(enable: Boolean) {
        updateUser(activeRow().idKey, EventParam(UsersTable.IS_RESOURCE_AGGREGATION_ENABLE, SqlValue.Boolean(enable)))
    }

    fun activateLocation(location: ProgressionLocation) {
        this.location?.let { Logger.debug("The progression [${it.eventName}] is replaced by [${location.eventName}]") }
        this.location = location
    }

    /**
     * Drops the progression in progress: abandoned (userChanged true, logged) or finished.
     */
    fun clearLocation(userChanged: Boolean) {
        if (userChanged) location?.let { Logger.info("The progression [${it.eventName}] is dropped by the user change") }
        location = null
    }

    fun isTutorialStepMarked(step: Int): Boolean =
        factory.dao.count(
            TUTORIAL_TABLE,
            listOf(
                EventParam(TUTORIAL_USER_ID, SqlValue.Long(activeRow().idKey)),
                EventParam(TUTORIAL_STEP, SqlValue.Int(step))
            )
        ) > 0

    fun markTutorialStep(step: Int) {
        factory.dao.insert(
            TUTORIAL_TABLE,
            listOf(
                EventParam(TUTORIAL_USER_ID, SqlValue.Long(activeRow().idKey)),
                EventParam(TUTORIAL_STEP, SqlValue.Int(step))
            )
        )
    }

    private class UserRow(
        val idKey: Long,
        val userId: String?,
        val previousUserId: String?,
        val sessionId: Long?,
        val level: Int
    ) {
        fun toUser() = User(idKey, userId, sessionId, level)
    }

    @Synchronized
    private fun activeRow(): UserRow {
        activeKey?.let { key -> row(key)?.let { return it } }
        val stored = factory.projectService.readProject(ProjectsTable.ACTIVE_USER_ID, NullableLongColumn) as? SqlValue.LongOrNull
        stored?.value?.let { row(it) }?.let {
            activeKey = it.idKey
            return it
        }
        val defaultUser = rows().firstOrNull { it.userId.isNullOrEmpty() } ?: insertUser("")
        setActive(defaultUser.idKey)
        return defaultUser
    }

    @Synchronized
    private fun setActive(key: Long) {
        factory.projectService.writeProject(EventParam(ProjectsTable.ACTIVE_USER_ID, SqlValue.Long(key)))
        activeKey = key
    }

    private fun insertUser(userId: String): UserRow {
        val key = factory.dao.insert(
            UsersTable.USERS_TABLE,
            listOf(
                EventParam(UsersTable.PROJECT_ID, SqlValue.Long(factory.projectService.projectId)),
                EventParam(UsersTable.USER_ID, SqlValue.String(userId)),
                EventParam(UsersTable.IS_DEFAULT_USER, SqlValue.Boolean(userId.isEmpty()))
            )
        )
        check(key != -1L) { "The users row for [$userId] could not be created" }
        Logger.debug("User [$userId] created")
        return row(key) ?: UserRow(key, userId, null, null, DEFAULT_LEVEL)
    }

    private fun row(key: Long): UserRow? =
        factory.dao.select(UsersTable.USERS_TABLE, USER_COLUMNS, listOf(EventParam("_id", SqlValue.Long(key))))
            .firstOrNull()?.toRow()

    private fun rows(): List<UserRow> =
        factory.dao.select(
            UsersTable.USERS_TABLE,
            USER_COLUMNS,
            listOf(EventParam(UsersTable.PROJECT_ID, SqlValue.Long(factory.projectService.projectId))),
            orderBy = "_id"
        ).map { it.toRow() }

    private fun updateUser(key: Long, vararg params: EventParam) {
        factory.dao.update(UsersTable.USERS_TABLE, params.toList(), listOf(EventParam("_id", SqlValue.Long(key))))
    }

    private fun SelectRecords.toRow() = UserRow(
        idKey = (findValue("_id") as SqlValue.Long).value,
        userId = (findValue(UsersTable.USER_ID) as? SqlValue.StringOrNull)?.value,
        previousUserId = (findValue(UsersTable.PREVIOUS_USER_ID) as? SqlValue.StringOrNull)?.value,
        sessionId = (findValue(UsersTable.SESSION_ID) as? SqlValue.LongOrNull)?.value,
        level = (findValue(UsersTable.LEVEL) as? SqlValue.Int)?.value ?: DEFAULT_LEVEL
    )

    private companion object {
        const val TUTORIAL_TABLE = "tutorialMarkEntry"
        const val TUTORIAL_USER_ID = "userId"
        const val TUTORIAL_STEP = "step"
        const val DEFAULT_LEVEL = 1

        /**
         * Stored backend ids older than this are requested again at start.
         */
        const val ID_LIFETIME_MS = 24L * 60 * 60 * 1000

        val USER_COLUMNS = listOf(
            SelectParameter("_id", LongColumn),
            SelectParameter(UsersTable.USER_ID, NullableStringColumn),
            SelectParameter(UsersTable.PREVIOUS_USER_ID, NullableStringColumn),
            SelectParameter(UsersTable.SESSION_ID, NullableLongColumn),
            SelectParameter(UsersTable.LEVEL, IntColumn)
        )
    }
}
