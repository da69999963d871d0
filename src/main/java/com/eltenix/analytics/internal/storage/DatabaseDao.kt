/*
 * Wraps one writable SQLite database for the SDK. Each read or write first passes its list of
 * EventParam conditions through selection to get a clause and an argument array, then calls the
 * matching SQLiteDatabase method. Plain reads return SelectRecords filled by
 * SqlHelpers.readParams. The DbModel overloads convert models to and from those same lists and
 * keep idKey tied to the row's _id.
 */
package com.eltenix.analytics.internal.storage

import android.content.ContentValues
import android.content.Context
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.ComparisonOperator
import com.eltenix.analytics.internal.storage.sqlite.DatabaseHelper
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlHelpers
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.putParams

/**
 * The one access to the SDK's tables. Where-clauses are built by SqlHelpers.appendSelection, so
 * every value is bound as a parameter.
 */
internal class DatabaseDao(context: Context) {

    /**
     * Opened once when the dao is built and shared by every call below.
     */
    private val db = DatabaseHelper(context).writableDatabase

    private fun selection(where: List<EventParam>, operator: ComparisonOperator): Pair<String?, Array<String?>?> {
        // An empty list gives a null clause and null args, which SQLiteDatabase treats as no
        // filter: select and count see every row, and update and delete touch every row of the
        // table.
        if (where.isEmpty()) return null to null
        val builder = StringBuilder()
        val args = mutableListOf<String?>()
        where.forEach { SqlHelpers.appendSelection(it, builder, args, operator) }
        return builder.toString() to args.toTypedArray()
    }

    /**
     * Returns the new row's _id.
     */
    fun insert(table: String, params: List<EventParam>): Long =
        db.insert(table, null, ContentValues().putParams(params))

    /**
     * Writes the model and sets its idKey to the new _id.
     */
    fun insert(table: String, model: DbModel): Long =
        insert(table, model.toList()).also { model.idKey = it }

    /**
     * Rows come back in the cursor's order, which is fixed only when orderBy names a column such
     * as "_id".
     */
    fun select(
        table: String,
        columns: List<SelectParameter>,
        where: List<EventParam> = emptyList(),
        operator: ComparisonOperator = ComparisonOperator.JEST_ONE,
        orderBy: String? = null
    ): List<SelectRecords> {
        val (clause, args) = selection(where, operator)
        // use closes the cursor even when the loop returns or throws.
        db.query(table, columns.map { it.columnName }.toTypedArray(), clause, args, null, null, orderBy).use { cursor ->
            val result = mutableListOf<SelectRecords>()
            while (cursor.moveToNext()) {
                result.add(SelectRecords(SqlHelpers.readParams(cursor, columns)))
            }
            return result
        }
    }

    /**
     * Reads rows into models made by create; idKey comes from _id.
     */
    fun <T : DbModel> select(
        table: String,
        where: List<EventParam> = emptyList(),
        operator: ComparisonOperator = ComparisonOperator.JEST_ONE,
        orderBy: String? = null,
        create: () -> T
    ): List<T> {
        // create runs once to get the column types and once more for each row, so three rows mean
        // four calls and three distinct models.
        val columns = create().modelColumnsTypes
        return select(table, columns, where, operator, orderBy).map { record ->
            create().apply {
                /**
                 * _id is applied after updateData and only when it was read as SqlValue.Long;
                 * otherwise idKey stays as create left it.
                 */
                updateData(record.data)
                (record.findValue("_id") as? SqlValue.Long)?.let { idKey = it.value }
            }
        }
    }

    fun update(table: String, params: List<EventParam>, where: List<EventParam>): Int {
        val (clause, args) = selection(where, ComparisonOperator.JEST_ONE)
        // Returns how many rows were changed, or 0 when the where list matches none.
        return db.update(table, ContentValues().putParams(params), clause, args)
    }

    /**
     * Writes the model's values over its own row.
     */
    fun update(table: String, model: DbModel): Int =
        update(table, model.toList(), listOf(EventParam("_id", SqlValue.Long(model.idKey))))

    fun delete(
        table: String,
        where: List<EventParam> = emptyList(),
        operator: ComparisonOperator = ComparisonOperator.JEST_ONE
    ): Int {
        val (clause, args) = selection(where, operator)
        // Returns how many rows were removed.
        return db.delete(table, clause, args)
    }

    /**
     * COUNT(*) always yields one row; the 0 fallback covers a cursor that still has no first row.
     */
    fun count(table: String, where: List<EventParam> = emptyList()): Int {
        val (clause, args) = selection(where, ComparisonOperator.JEST_ONE)
        db.query(table, arrayOf("COUNT(*)"), clause, args, null, null, null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }
}
