/*
 * Names the events table and its columns; each row links to a users row by userId and stores an
 * event code with its JSON body.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object EventsTable : SqlTable() {
    /** SQL tables of the SDK storage*/
    const val EVENTS_TABLE = "events"

    const val USER_ID = "userId"
    const val EVENT_CODE = "code"
    const val EVENT_JSON = "eventJson"

    const val CREATE_EVENT_SQL = "CREATE TABLE IF NOT EXISTS $EVENTS_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "$USER_ID INTEGER CONSTRAINT events_users_id_fk REFERENCES ${UsersTable.USERS_TABLE}(_id),\n" +
        "$EVENT_CODE TEXT,\n" +
        "$EVENT_JSON TEXT\n" +
        ");"
}
