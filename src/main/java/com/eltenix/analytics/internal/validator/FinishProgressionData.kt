package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters

/**
 * A validated progression finish: its name and the parameters kept.
 */
internal data class FinishProgressionData(
    val eventName: String,
    val parameters: DTDFinishProgressionEventParameters
)
