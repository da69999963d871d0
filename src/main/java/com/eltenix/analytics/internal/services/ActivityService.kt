package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.NullableLongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.UsersTable

/**
 * A session goes on when the app returns within SESSION_TIMEOUT_MS of its last background time;
 * otherwise (or when the last foreground time was never closed) a new one starts. When the active
 * user changes during a running session, the new user takes over that session.
 */
internal class ActivityService(private val factory: ServicesFactory) : IActivityService {

    @Volatile
    private var active = false

    private var currentSessionId: Long? = null

    /**
     * When the app last came to the foreground, in ms.
     */
    private var foregroundTime = 0L

    /**
     * users._id of the user the running session is stored for.
     */
    private var sessionUserKey: Long? = null

    override val isActive: Boolean
        get() = active

    override val sessionId: Long?
        @Synchronized get() {
            val user = factory.userService.activeUser
            if (!active) return user.sessionId
            if (user.idKey != sessionUserKey) adoptSession(user.idKey)
            return currentSessionId
        }

    override val isValidSession: Boolean
        @Synchronized get() {
            if (active) return true
            val user = factory.userService.activeUser
            if (user.sessionId == null) return false
            val background = readTimes(user.idKey).second ?: return false
            return System.currentTimeMillis() - background in 0..SESSION_TIMEOUT_MS
        }

    @Synchronized
    override fun startActivity(): Boolean {
        if (active) return false
        val now = System.currentTimeMillis()
        val user = factory.userService.activeUser
        val (foreground, background) = readTimes(user.idKey)
        val resumed = user.sessionId?.takeIf { isResumable(foreground, background, now) }
        val session = resumed ?: now
        val newSession = resumed == null

        writeTimes(
            user.idKey,
            EventParam(UsersTable.SESSION_ID, SqlValue.Long(session)),
            EventParam(UsersTable.LAST_FOREGROUND_TIME, SqlValue.Long(now))
        )
        active = true
        currentSessionId = session
        foregroundTime = now
        sessionUserKey = user.idKey
        Logger.debug(if (newSession) "Session [$session] started" else "Session [$session] resumed")
        return newSession
    }

    @Synchronized
    override fun stopActivity(): Long? {
        if (!active) return null
        val now = System.currentTimeMillis()
        val userKey = factory.userService.activeUser.idKey
        if (userKey != sessionUserKey) adoptSession(userKey)
        writeTimes(userKey, EventParam(UsersTable.LAST_BACKGROUND_TIME, SqlValue.Long(now)))
        active = false
        Logger.debug("Session [$currentSessionId] paused")
        return (now - foregroundTime) / 1000
    }

    @Synchronized
    override fun updateLastBackgroundTime() {
        val userKey = factory.userService.activeUser.idKey
        if (active && userKey != sessionUserKey) adoptSession(userKey)
        writeTimes(userKey, EventParam(UsersTable.LAST_BACKGROUND_TIME, SqlValue.Long(System.currentTimeMillis())))
    }

    /**
     * The stored session goes on when the last foreground time was closed by a background time
     * that lies within SESSION_TIMEOUT_MS.
     */
    private fun isResumable(foreground: Long?, background: Long?, now: Long): Boolean {
        if (background == null) return false
        if (foreground != null && background < foreground) return false
        return now - background in 0..SESSION_TIMEOUT_MS
    }

    /**
     * Stores the running session for this user, who became active during it.
     */
    private fun adoptSession(userKey: Long) {
        val session = currentSessionId ?: return
        writeTimes(
            userKey,
            EventParam(UsersTable.SESSION_ID, SqlValue.Long(session)),
            EventParam(UsersTable.LAST_FOREGROUND_TIME, SqlValue.Long(foregroundTime))
        )
        sessionUserKey = userKey
    }

    /**
     * lastForegroundTime and lastBackgroundTime of the user.
     */
    private fun readTimes(userKey: Long): Pair<Long?, Long?> {
        val record = factory.dao.select(
            UsersTable.USERS_TABLE,
            TIME_COLUMNS,
            listOf(EventParam("_id", SqlValue.Long(userKey)))
        ).firstOrNull()
        return Pair(
            (record?.findValue(UsersTable.LAST_FOREGROUND_TIME) as? SqlValue.LongOrNull)?.value,
            (record?.findValue(UsersTable.LAST_BACKGROUND_TIME) as? SqlValue.LongOrNull)?.value
        )
    }

    private fun writeTimes(userKey: Long, vararg params: EventParam) {
        factory.dao.update(UsersTable.USERS_TABLE, params.toList(), listOf(EventParam("_id", SqlValue.Long(userKey))))
    }

    private companion object {
        const val SESSION_TIMEOUT_MS = 60_000L

        val TIME_COLUMNS = listOf(
            SelectParameter(UsersTable.LAST_FOREGROUND_TIME, NullableLongColumn),
            SelectParameter(UsersTable.LAST_BACKGROUND_TIME, NullableLongColumn)
        )
    }
}
