/*
 * Defines the levelResource table; only the CREATE statement is public, so other code cannot reach
 * its table or column names through this object.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object LevelResourceTable : SqlTable() {
    private const val LEVEL_RESOURCE_TABLE = "levelResource"

    /*levelResource table columns*/
    private const val USER_ID = "userId"
    private const val TYPE = "type"
    private const val NAME = "name"
    /**
     * Both type and amount are NOT NULL, so an insert that omits either one fails.
     */
    private const val AMOUNT = "amount"

    const val CREATE_LEVEL_RESOURCE_SQL = "CREATE TABLE IF NOT EXISTS $LEVEL_RESOURCE_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "$USER_ID INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES ${UsersTable.USERS_TABLE}(_id),\n" +
        "$TYPE INTEGER NOT NULL,\n" +
        "$NAME TEXT,\n" +
        "$AMOUNT INTEGER NOT NULL\n" +
        ");"
}
