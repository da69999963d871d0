/*
 * Builds SQL where clauses with positional arguments from typed event parameters, and reads typed
 * parameters back from a cursor row. Callers invoke appendSelection once per condition with the
 * same builder and argument list, so each argument lands at the index of its condition. The
 * builder's text also acts as state: it decides whether a " and " separator is needed and whether
 * a LIKE has already been used. readParams walks a list of column descriptions and turns the
 * cursor's current row into EventParam values in that list's order.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor

import com.eltenix.analytics.internal.storage.EventParam

internal class SqlHelpers {

    companion object SelectionCodec {

        /**
         * Appends one condition to a where clause with a placeholder, adding its argument in the
         * same order, and joins conditions with " and ". Nullable numeric values add nothing; a null
         * string adds a condition without an argument.
         */
        fun appendSelection(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            operator: ComparisonOperator
        ) {
            // Int, Long and Double share appendCondition; the other cases build their text inline
            // because they need a different argument form or operator.
            when (val value = param.value) {
                is SqlValue.Int -> {
                    appendCondition(
                        param,
                        selectionBuilder,
                        selectionArgsList,
                        operator
                    )
                }

                is SqlValue.Long -> {
                    appendCondition(
                        param,
                        selectionBuilder,
                        selectionArgsList,
                        operator
                    )
                }

                is SqlValue.Double -> {
                    appendCondition(
                        param,
                        selectionBuilder,
                        selectionArgsList,
                        operator
                    )
                }

                is SqlValue.Boolean -> {
                    // Every branch that writes text checks the builder first, so only the first
                    // condition has no leading " and ".
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    selectionBuilder.append("${param.name}${operator.symbol}")
                    // Booleans are passed as 1 or 0, the same encoding readParams decodes for
                    // BooleanColumn.
                    selectionArgsList.add("${if (value.value) 1 else 0}")
                }

                is SqlValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // A null string takes no argument: it is matched with IS NULL (IS NOT NULL for
                    // EXCEPT_ONE). Only the first string condition is matched with LIKE
                    if (value.value == null) {
                        // For example, a null value for name with EXCEPT_ONE appends "name IS NOT
                        // NULL" and adds nothing to the argument list.
                        selectionBuilder.append("${param.name} IS ${if (operator == ComparisonOperator.EXCEPT_ONE) "NOT " else ""}NULL")
                    } else if (!selectionBuilder.contains("LIKE")) {
                        // The contains check looks at all the text built so far, so once any
                        // condition contains LIKE, later string conditions use the operator's
                        // symbol instead.
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append("${param.name}${operator.symbol}")
                    }
                    // The argument is added only when a value exists, so a null condition adds
                    // text without an argument.
                    value.value?.let { selectionArgsList.add(it) }
                }

                is SqlValue.String -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // Only the first string condition is matched with LIKE
                    if (!selectionBuilder.contains("LIKE")) {
                        // The operator is not used for this first string condition. For String
                        // params a and b, the builder reads "a LIKE ? and b" followed by the
                        // operator's symbol, with their arguments in the same order.
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append("${param.name}${operator.symbol}")
                    }
                    // The argument is added in every case, at the same position as its condition.
                    selectionArgsList.add(value.value)
                }

                is SqlValue.LongOrNull -> {

                }

                is SqlValue.DoubleOrNull -> {

                }

                is SqlValue.IntOrNull -> {

                }
            }
        }

        /**
         * Writes the separator, the name and the operator symbol, then adds the number as text
         * through a string template; for example, a Long of 42 adds "42". Only the numeric cases
         * add an argument, and appendSelection calls this only for those cases.
         */
        private fun appendCondition(
            param: EventParam,
            builder: StringBuilder,
            list: MutableList<String?>,
            operator: ComparisonOperator
        ) {
            if (builder.isNotEmpty()) {
                builder.append(" and ")
            }
            builder.append("${param.name}${operator.symbol}")
            when (val value = param.value) {
                is SqlValue.Int -> {
                    list.add("${value.value}")
                }

                is SqlValue.Long -> {
                    list.add("${value.value}")
                }

                is SqlValue.Double -> {
                    list.add("${value.value}")
                }

                is SqlValue.String -> {

                }

                is SqlValue.LongOrNull -> {

                }

                is SqlValue.DoubleOrNull -> {

                }

                is SqlValue.IntOrNull -> {

                }

                is SqlValue.Boolean -> {

                }

                is SqlValue.StringOrNull -> {

                }
            }
        }

        /**
         * Converts the cursor's current row into parameters, one per requested column and in the
         * list's order, so the cursor must already be on a row. Each column is looked up by name,
         * so the list need not follow the query's column order.
         */
        fun readParams(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            val result = mutableListOf<EventParam>()
            for (column in columns) {
                val item = when (column.columnType) {
                    is IntColumn -> {
                        val index = cursor.getColumnIndex(column.columnName)
                        val value = cursor.getInt(index)
                        EventParam(
                            column.columnName, SqlValue.Int(
                                value
                            )
                        )
                    }

                    is LongColumn -> {
                        val index = cursor.getColumnIndex(column.columnName)
                        val value = cursor.getLong(index)
                        EventParam(
                            column.columnName, SqlValue.Long(
                                value
                            )
                        )
                    }

                    is BooleanColumn -> {
                        val index = cursor.getColumnIndex(column.columnName)
                        // Only a stored 1 becomes true; 0, 2 or -1 all read as false.
                        val value = cursor.getInt(index)
                        EventParam(
                            column.columnName, SqlValue.Boolean(
                                value == 1
                            )
                        )
                    }

                    is StringColumn -> {
                        val index = cursor.getColumnIndex(column.columnName)
                        val value = cursor.getString(index)
                        EventParam(
                            column.columnName,
                            SqlValue.String(value)
                        )
                    }

                    is NullableLongColumn -> {
                        val index = cursor.getColumnIndex(column.columnName)
                        // isNull is checked first so that a SQL NULL becomes a null value rather
                        // than a number read from the field.
                        val value = if (cursor.isNull(index)) null else cursor.getLong(index)
                        EventParam(
                            column.columnName, SqlValue.LongOrNull(
                                value
                            )
                        )
                    }

                    is NullableStringColumn -> {
                        val index = cursor.getColumnIndex(column.columnName)
                        val value = if (cursor.isNull(index)) null else cursor.getString(index)
                        EventParam(
                            column.columnName,
                            SqlValue.StringOrNull(value)
                        )
                    }
                }
                result.add(item)
            }
            return result
        }
    }
}
