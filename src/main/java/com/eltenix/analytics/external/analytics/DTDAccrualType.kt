package com.eltenix.analytics.external.analytics

/**
 * How a currency accrual was obtained. The values match ResourceAccrualType's and are stored in
 * the accrual rows.
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0L),
    Bought(1L)
}

/**
 * The accrual type with the given stored value; an unknown value gives Earned.
 */
internal fun getAccrualType(value: Long): DTDAccrualType =
    DTDAccrualType.values().firstOrNull { it.value == value } ?: DTDAccrualType.Earned
