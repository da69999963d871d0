/*
 * Identification outcome for an HTTP error response, keeping its status code and its message text,
 * which may be null.
 */
package com.eltenix.analytics.internal.backend.repository

data class IdentificationError(
    val responseCode: Int,
    val responseMessage: String?
) : BackendResult() {
    override fun toString(): String =
        "BackendUserDataErrorWithResponse(response=$responseCode, message=$responseMessage)"
}
