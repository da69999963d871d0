package com.eltenix.analytics.internal.validator

/**
 * Validated user ids of a replace: the id replaced and the new one.
 */
internal data class ReplaceUserIdData(val previousUserId: String, val userId: String)
