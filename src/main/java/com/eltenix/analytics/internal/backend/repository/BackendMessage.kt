package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

/**
 * Equality takes in both the data text and identifiers.
 */
internal data class BackendMessage(
    val data: String,
    val identifiers: Identifiers
)
