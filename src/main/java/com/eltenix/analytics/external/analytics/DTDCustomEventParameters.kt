package com.eltenix.analytics.external.analytics

/**
 * The parameters of a custom event, by name. Values are String, Number or Boolean; others are
 * dropped by validation.
 */
class DTDCustomEventParameters(val params: Map<String, Any>)
