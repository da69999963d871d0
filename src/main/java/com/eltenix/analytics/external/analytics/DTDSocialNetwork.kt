package com.eltenix.analytics.external.analytics

/**
 * A social network, by the name sent in social network events.
 */
class DTDSocialNetwork(val value: String)
