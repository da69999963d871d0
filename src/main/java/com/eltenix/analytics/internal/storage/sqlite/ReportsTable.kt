/*
 * Names the reports table and builds its CREATE statement; each row belongs to a users row through
 * userId and stores packages JSON text.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object ReportsTable : SqlTable() {
    /** SQL table of the SDK storage*/
    const val REPORTS_TABLE = "reports"

    const val USER_ID = "userId"
    const val PACKAGES_JSON = "packagesJson"
    /**
     * NOT NULL with the default '{}', so rows inserted without a uuid get that string.
     */
    const val UUID = "uuid"

    const val CREATE_REPORT_SQL = "CREATE TABLE IF NOT EXISTS $REPORTS_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "$USER_ID INTEGER CONSTRAINT reports_users_id_fk REFERENCES ${UsersTable.USERS_TABLE}(_id),\n" +
        "$PACKAGES_JSON TEXT,\n" +
        "$UUID TEXT DEFAULT '{}' NOT NULL\n" +
        ");"
}
