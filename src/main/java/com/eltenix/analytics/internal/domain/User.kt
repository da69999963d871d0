package com.eltenix.analytics.internal.domain

/**
 * A row of the users table; idKey is users._id.
 */
internal data class User(
    val idKey: Long,
    val userId: String?,
    val sessionId: Long?,
    val level: Int
)
