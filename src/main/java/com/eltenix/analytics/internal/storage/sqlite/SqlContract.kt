/*
 * Holds the database file name and the schema version that DatabaseHelper passes to
 * SQLiteOpenHelper.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.provider.BaseColumns

internal object SqlContract : BaseColumns {

    internal const val DATABASE_VERSION = 5
    internal const val DATABASE_NAME = "eltenix.db"
}
