package com.eltenix.analytics.internal.storage.sqlite

/**
 * Each symbol already includes the bind placeholder, so it is appended directly to a column name.
 * For example, "userId" + "=?" gives "userId=?", and the value is passed as a selection argument.
 */
enum class ComparisonOperator(val symbol: String) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?")
}
