/*
 * Names the projects table, which users, deviceIdentifiers and several other tables reference by
 * _id, and builds its CREATE statement.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ProjectsTable : SqlTable() {
    /** SQL tables of the SDK storage*/
    const val PROJECTS_TABLE = "projects"

    /**
     * Declared UNIQUE and NOT NULL, so SQLite rejects a second project row with the same key.
     */
    const val APP_KEY = "applicationKey"
    const val ACTIVE_USER_ID = "activeUserId"
    const val TRACKING_AVAILABLE = "trackingAvailable"
    const val APP_BUNDLE = "applicationBundle"
    const val APP_VERSION = "applicationVersion"
    const val APP_BUILD_VERSION = "applicationBuildVersion"
    /**
     * Defaults to an empty JSON object, so an insert that omits configuration still meets the NOT
     * NULL rule.
     */
    const val CONFIGURATION = "configuration"
    const val IS_REFERRAL_SENT = "isReferralSent"
    const val SAVED_TIME = "savedTime"
    const val CATEGORIES_VERSION = "categoriesVersion"
    /**
     * Defaults to 0, so new project rows count as not migrated until this is set.
     */
    const val IS_PROJECT_MIGRATED = "isMigrated"

    const val CREATE_PROJECT_SQL = "CREATE TABLE IF NOT EXISTS $PROJECTS_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "$APP_KEY TEXT NOT NULL UNIQUE,\n" +
        "$ACTIVE_USER_ID INTEGER,\n" +
        "$TRACKING_AVAILABLE INTEGER,\n" +
        "$APP_BUNDLE TEXT,\n" +
        "$APP_VERSION TEXT,\n" +
        "$APP_BUILD_VERSION TEXT,\n" +
        "$CONFIGURATION TEXT DEFAULT '{}' NOT NULL,\n" +
        "$IS_REFERRAL_SENT TEXT,\n" +
        "$SAVED_TIME INTEGER,\n" +
        "$CATEGORIES_VERSION INTEGER,\n" +
        "$IS_PROJECT_MIGRATED INTEGER DEFAULT 0 NOT NULL\n" +
        ");"
}
