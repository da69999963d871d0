/*
 * Identification outcome carrying a retryAfter value; toString labels it BackendUserDataRetry.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserDataRetry(val retryAfter: Long) : BackendResult() {
    override fun toString(): String = "BackendUserDataRetry(retryAfter=$retryAfter)"
}
