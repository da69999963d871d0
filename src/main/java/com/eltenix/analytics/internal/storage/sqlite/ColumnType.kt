package com.eltenix.analytics.internal.storage.sqlite

/**
 * Picks the Cursor getter that readParams uses for a column.
 */
internal sealed class ColumnType

internal object IntColumn : ColumnType()

internal object LongColumn : ColumnType()

internal object BooleanColumn : ColumnType()

internal object StringColumn : ColumnType()

internal object NullableLongColumn : ColumnType()

internal object NullableStringColumn : ColumnType()
