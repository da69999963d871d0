package com.eltenix.analytics.internal.validator

/**
 * A validated social network post: the network's name and the reason.
 */
internal data class SocialNetworkPostData(val name: String, val reason: String)
