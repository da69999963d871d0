/*
 * Copies typed event parameters into this ContentValues, picking the put overload that matches
 * each SqlValue case and using the parameter name as the column key. The nullable cases store null
 * when their value is null.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues

import com.eltenix.analytics.internal.storage.EventParam

internal fun ContentValues.putParams(params: List<EventParam>): ContentValues {
    for (param in params) {
        when (val value = param.value) {
            is SqlValue.Int -> put(param.name, value.value)
            is SqlValue.Long -> put(param.name, value.value)
            is SqlValue.Double -> put(param.name, value.value)
            is SqlValue.Boolean -> put(param.name, value.value)
            is SqlValue.String -> put(param.name, value.value)

            is SqlValue.IntOrNull -> put(param.name, value.value)
            is SqlValue.LongOrNull -> put(param.name, value.value)
            is SqlValue.DoubleOrNull -> put(param.name, value.value)
            is SqlValue.StringOrNull -> put(param.name, value.value)
        }
    }
    // Returns the same instance so calls can chain. A repeated name overwrites the earlier value.
    return this
}
