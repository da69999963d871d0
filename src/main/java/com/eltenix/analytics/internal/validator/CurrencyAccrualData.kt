package com.eltenix.analytics.internal.validator

/**
 * A validated currency accrual's names.
 */
internal data class CurrencyAccrualData(val currencyName: String, val source: String)
