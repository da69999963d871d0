package com.eltenix.analytics.internal.utils

/**
 * The id a device reports when ad tracking is limited or no id exists.
 */
private const val ZERO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

/**
 * True for a blank advertising id or the all-zero one.
 */
internal fun String.isInvalidAdvertisingId(): Boolean = isBlank() || this == ZERO_ADVERTISING_ID
