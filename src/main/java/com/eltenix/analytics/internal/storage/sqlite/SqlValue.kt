/*
 * Wraps the values that move between event parameters and SQLite columns, with one data class per
 * supported type and OrNull cases that allow SQL NULL. The nested names shadow the Kotlin types,
 * so the fields qualify them with kotlin.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal sealed class SqlValue {

    data class Int(val value: kotlin.Int) : SqlValue()

    data class Long(val value: kotlin.Long) : SqlValue()

    data class Double(val value: kotlin.Double) : SqlValue()

    data class Boolean(val value: kotlin.Boolean) : SqlValue()

    data class String(val value: kotlin.String) : SqlValue()

    data class IntOrNull(val value: kotlin.Int?) : SqlValue()

    data class LongOrNull(val value: kotlin.Long?) : SqlValue()

    data class DoubleOrNull(val value: kotlin.Double?) : SqlValue()

    data class StringOrNull(val value: kotlin.String?) : SqlValue()
}
