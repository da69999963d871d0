package com.eltenix.analytics.internal.validator

/**
 * A validated custom event: its name and the parameters kept.
 */
internal data class CustomEventData(val name: String, val params: Map<String, Any?>)
