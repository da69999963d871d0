/*
 * Pairs a column name with the type used to read it back.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal data class SelectParameter(
    val columnName: String,
    val columnType: ColumnType
)
