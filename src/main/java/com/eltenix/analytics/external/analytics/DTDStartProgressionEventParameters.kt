package com.eltenix.analytics.external.analytics

/**
 * Parameters of a progression start: where it starts (source) and how hard it is (difficulty).
 */
data class DTDStartProgressionEventParameters(
    val source: String?,
    val difficulty: Int?
) {
    fun clone(): DTDStartProgressionEventParameters = copy()
}
