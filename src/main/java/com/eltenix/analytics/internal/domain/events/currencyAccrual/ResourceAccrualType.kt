/*
 * Accrual kinds, each with the fixed Long code LevelResource stores.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

internal enum class ResourceAccrualType(val value: Long) {

    Earned(0L),
    Bought(1L),
    Spent(2L),

}
