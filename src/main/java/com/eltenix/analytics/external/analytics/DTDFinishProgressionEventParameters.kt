package com.eltenix.analytics.external.analytics

/**
 * Parameters of a progression finish. A duration (seconds) of 0 or less is derived from the start
 * time; spent and earned are resource amounts by name.
 */
data class DTDFinishProgressionEventParameters(
    val successfulCompletion: Boolean,
    val duration: Int,
    val spent: Map<String, Long>,
    val earned: Map<String, Long>
) {
    fun clone(): DTDFinishProgressionEventParameters = copy()
}
