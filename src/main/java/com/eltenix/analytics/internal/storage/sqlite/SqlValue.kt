package com.eltenix.analytics.internal.storage.sqlite

/**
 * Tagged value for one column, with null only in the OrNull types. The names shadow Kotlin's, so
 * fields use kotlin.Int and the like.
 */
internal sealed class SqlValue {

    data class Int(val anInt: kotlin.Int) : SqlValue()

    data class Long(val aLong: kotlin.Long) : SqlValue()

    data class Double(val aDouble: kotlin.Double) : SqlValue()

    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()

    data class String(val string: kotlin.String) : SqlValue()

    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()

    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()

    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()

    data class StringOrNull(val string: kotlin.String?) : SqlValue()
}
