package com.eltenix.analytics.internal.domain

/**
 * Rows of this model are deleted by users._id.
 */
internal interface IDeleteByUserId {
    val userId: Long
}
