/*
 * Names the users table and its columns; DatabaseHelper also uses these names to build the
 * temporary copy during the index rebuild, so both must list the same columns in the same order.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object UsersTable : SqlTable() {

    /**
     * Each user must belong to a project, so an insert without projectId fails the NOT NULL rule.
     */
    const val PROJECT_ID = "projectId"
    /**
     * Defaults to 1 and is NOT NULL, so a new user starts at level 1 unless a value is given.
     */
    const val LEVEL = "level"
    const val SESSION_ID = "sessionId"
    const val USER_ID = "userId"
    const val PREVIOUS_USER_ID = "previousUserId"
    const val LAST_FOREGROUND_TIME = "lastForegroundTime"
    const val LAST_BACKGROUND_TIME = "lastBackgroundTime"
    const val IS_DEFAULT_USER = "isDefaultUser"
    const val IS_RESOURCE_AGGREGATION_ENABLE = "isResourceAggregationEnable"

    /** SQL tables of the SDK storage*/
    const val USERS_TABLE = "users"

    const val CREATE_USER_SQL = "CREATE TABLE IF NOT EXISTS $USERS_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "$PROJECT_ID INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
        "$LEVEL INTEGER DEFAULT 1 NOT NULL,\n" +
        "$SESSION_ID INTEGER,\n" +
        "$USER_ID TEXT,\n" +
        "$PREVIOUS_USER_ID TEXT,\n" +
        "$LAST_FOREGROUND_TIME INTEGER,\n" +
        "$LAST_BACKGROUND_TIME INTEGER,\n" +
        "$IS_DEFAULT_USER INTEGER,\n" +
        "$IS_RESOURCE_AGGREGATION_ENABLE INTEGER \n" +
        ");"

}
