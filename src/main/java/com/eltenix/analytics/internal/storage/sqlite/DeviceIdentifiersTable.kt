/*
 * Names the deviceIdentifiers and elteNixUuid tables and their columns, and builds both CREATE
 * statements from those names so that the schema and the code using these constants spell them the
 * same way.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object DeviceIdentifiersTable : SqlTable() {
    const val IDENTIFIERS_TABLE = "deviceIdentifiers"

    const val PROJECT_IDENTIFIER = "projectId"
    const val DEVICE_IDENTIFIER = "deviceIdentifier"
    const val PREVIOUS_DEVICE_IDENTIFIER = "previousDeviceIdentifier"
    const val ELTENIX_IDENTIFIER = "eltenixId"
    /**
     * DatabaseHelper compares live column names against this exact string, so renaming it would
     * add a second column on the next upgrade.
     */
    const val ELTENIX_IDENTIFIER_TIMESTAMP = "eltenixIdTimestamp"
    const val CROSS_PLATFORM_ELTENIX_IDENTIFIER = "crossPlatformEltenixId"
    const val UUID = "uuid"

    const val ELTENIX_UUID_TABLE = "elteNixUuid"

    /**
     * Same string as UUID, but it names the column in the separate elteNixUuid table.
     */
    const val ELTENIX_UUID = "uuid"

    /**
     * The eltenixIdTimestamp column is absent here; DatabaseHelper adds it afterwards with ALTER
     * TABLE.
     */
    const val CREATE_DEVICE_IDENTIFIER_SQL = "CREATE TABLE IF NOT EXISTS $IDENTIFIERS_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "$PROJECT_IDENTIFIER INTEGER NOT NULL CONSTRAINT identifiers_${ProjectsTable.PROJECTS_TABLE}_id_fk REFERENCES ${ProjectsTable.PROJECTS_TABLE} (_id),\n" +
        "$DEVICE_IDENTIFIER TEXT,\n" +
        "$PREVIOUS_DEVICE_IDENTIFIER TEXT,\n" +
        "$ELTENIX_IDENTIFIER INTEGER,\n" +
        "$CROSS_PLATFORM_ELTENIX_IDENTIFIER INTEGER,\n" +
        "$UUID TEXT\n" +
        ");"

    /**
     * The single-column table is created on every pass through DatabaseHelper; IF NOT EXISTS keeps
     * a rerun harmless.
     */
    const val CREATE_ELTENIX_UUID_SQL = "CREATE TABLE IF NOT EXISTS $ELTENIX_UUID_TABLE (" +
        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
        "$ELTENIX_UUID TEXT\n" +
        ");"
}
