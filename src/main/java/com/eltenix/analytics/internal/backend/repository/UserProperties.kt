/*
 * Data class holding one optional, mutable country, from which equality and hashCode are derived.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class UserProperties(
    var country: String? = null
)
