/*
 * Creates and migrates the SDK's SQLite schema through Android's SQLiteOpenHelper. onCreate runs
 * the table creation statements, adds the eltenixIdTimestamp column when it is missing, runs the
 * A/B test table statements again, and rebuilds the users table when it has indexes. onUpgrade
 * only calls onCreate, so every step must be safe to repeat on a database that already holds some
 * or all of the tables and their rows.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger

/**
 * Opens the file named by SqlContract.DATABASE_NAME at DATABASE_VERSION with the default cursor
 * factory; the base helper calls onCreate for a new file and onUpgrade when the stored version is
 * lower.
 */
internal class DatabaseHelper(context: Context) : SQLiteOpenHelper(
	context,
	SqlContract.DATABASE_NAME,
	null,
	SqlContract.DATABASE_VERSION
) {

	/**
	 * Creates all SDK tables if they are missing and migrates older schemas.
	 * */
	override fun onCreate(db: SQLiteDatabase) {
		// These messages are logged on upgrades too, because onUpgrade routes through here.
		Logger.debug("It's a clean launch of the SDK")
		Logger.debug("[Database Module] Successfully opened connection to database at " + db.path)
		// Every statement uses IF NOT EXISTS, so a rerun leaves existing tables and rows
		// untouched; it also means an existing table never gains new columns from this list.
		var sql = listOf(
			ProjectsTable.CREATE_PROJECT_SQL,
			UsersTable.CREATE_USER_SQL,
			EventsTable.CREATE_EVENT_SQL,
			ReportsTable.CREATE_REPORT_SQL,
			LevelResourceTable.CREATE_LEVEL_RESOURCE_SQL,
			"CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\ntype INTEGER NOT NULL,\nname TEXT,\namount INTEGER NOT NULL,\nsource TEXT,\ntimestamp INTEGER NOT NULL\n);",
			DeviceIdentifiersTable.CREATE_DEVICE_IDENTIFIER_SQL,
			DeviceIdentifiersTable.CREATE_ELTENIX_UUID_SQL,
			"CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\norderId TEXT\n);",
			"CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\nstep INTEGER\n);",
			"CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\njson TEXT DEFAULT '[]',\nupdated INTEGER DEFAULT 0 NOT NULL,\ncleared INTEGER DEFAULT 0 NOT NULL,\nchangedKeys TEXT\n);",
			"CREATE TABLE IF NOT EXISTS messagingCategory (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nidentifier TEXT,\nbuttons TEXT);",
			"CREATE TABLE IF NOT EXISTS sdkTools (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nmetadata TEXT DEFAULT '[]');",
			"CREATE TABLE IF NOT EXISTS subscriptions (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\nalreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n);",
			"CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\nversion INTEGER NOT NULL,\nuserProperties TEXT\n);",
			"CREATE TABLE IF NOT EXISTS abTestExperiments (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\nexperimentId INTEGER,\ncreationDate INTEGER, \nupdateDate INTEGER, \ncompletionDate INTEGER, \nisTesting INTEGER DEFAULT 0 NOT NULL, \nparameters TEXT, \nconditions TEXT \n);",
			"CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nuserId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\nexperimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\nrunAbility TEXT, \ninvolvement TEXT \n);",
		)
		sql.forEach {
			db.execSQL(it)
		}

		// Querying the table gives its column names even when it has no rows; the table is sure to
		// exist because the list above has just run.
		var cursor = db.rawQuery(
			"SELECT * FROM ${DeviceIdentifiersTable.IDENTIFIERS_TABLE}",
			null
		)
		val columnNames = cursor.columnNames
		cursor.close()

		// Example: if deviceIdentifiers lacks eltenixIdTimestamp, one ALTER runs; on a later pass
		// the column is found, the list is empty, and nothing runs, so the step can be repeated.
		sql = if (!columnNames.contains(DeviceIdentifiersTable.ELTENIX_IDENTIFIER_TIMESTAMP)) {
			listOf("ALTER TABLE ${DeviceIdentifiersTable.IDENTIFIERS_TABLE} ADD COLUMN ${DeviceIdentifiersTable.ELTENIX_IDENTIFIER_TIMESTAMP} INTEGER")
		} else {
			listOf()
		}
		sql.forEach {
			db.execSQL(it)
		}

		// These three statements also appear in the first list; with IF NOT EXISTS they change
		// nothing when the tables already exist.
		sql = listOf(
			"CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\nversion INTEGER NOT NULL,\nuserProperties TEXT\n);",
			"CREATE TABLE IF NOT EXISTS abTestExperiments (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\nexperimentId INTEGER,\ncreationDate INTEGER, \nupdateDate INTEGER, \ncompletionDate INTEGER, \nisTesting INTEGER DEFAULT 0 NOT NULL, \nparameters TEXT, \nconditions TEXT \n);",
			"CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nuserId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\nexperimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\nrunAbility TEXT, \ninvolvement TEXT \n);",
		)

		sql.forEach {
			db.execSQL(it)
		}

		cursor = db.rawQuery("PRAGMA INDEX_LIST('users')", null)
		var uniqueIndexName = ""
		if (cursor.moveToFirst()) {
			do {
				uniqueIndexName = cursor.getString(cursor.getColumnIndex("name"))
			} while (cursor.moveToNext())
		}
		cursor.close()

		// Rebuild the users table without its indexes if any are present.
		if (uniqueIndexName.isNotEmpty()) {
			with(UsersTable) {
				// The copy declares the same columns in the same order as CREATE_USER_SQL, with no
				// UNIQUE constraint, so no index is carried over.
				db.execSQL("CREATE TABLE IF NOT EXISTS usersTemp (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
					"$PROJECT_ID INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
					"$LEVEL INTEGER DEFAULT 1 NOT NULL,\n" +
					"$SESSION_ID INTEGER,\n" +
					"$USER_ID TEXT,\n" +
					"$PREVIOUS_USER_ID TEXT,\n" +
					"$LAST_FOREGROUND_TIME INTEGER,\n" +
					"$LAST_BACKGROUND_TIME INTEGER,\n" +
					"$IS_DEFAULT_USER INTEGER,\n" +
					"$IS_RESOURCE_AGGREGATION_ENABLE INTEGER \n" +
					");")
			}
			// SELECT * copies by position, so the old users table must have exactly these ten
			// columns in this order; otherwise the insert fails or puts values in the wrong
			// columns.
			db.execSQL("INSERT INTO usersTemp SELECT * FROM ${UsersTable.USERS_TABLE}")
			// Dropping and then renaming keeps the name users, which other tables name in their
			// foreign key clauses.
			db.execSQL("DROP TABLE IF EXISTS ${UsersTable.USERS_TABLE}")
			db.execSQL("ALTER TABLE usersTemp RENAME TO ${UsersTable.USERS_TABLE}")
		}
	}

	/**
	 * Upgrades re-run the table creation and migration steps.
	 * */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		// All version steps share one repeatable creation path, so oldVersion and newVersion are
		// never consulted, and a jump from any older version needs no separate branch.
		onCreate(db)
	}

	/**
	 * Downgrades are ignored.
	 * */
	override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}
}
