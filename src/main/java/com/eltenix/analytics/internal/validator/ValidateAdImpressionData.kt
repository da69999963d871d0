package com.eltenix.analytics.internal.validator

/**
 * A validated ad impression; a blank placement or unit becomes null.
 */
internal data class ValidateAdImpressionData(
    val network: String,
    val revenue: Double,
    val placement: String?,
    val unit: String?
)
