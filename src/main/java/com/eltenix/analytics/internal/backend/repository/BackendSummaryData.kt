/*
 * Successful identification outcome pairing user identifiers with a user summary; toString labels
 * it SummaryBackendData.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class BackendSummaryData(
    val userIdentifications: EltenixIds,
    val userData: UserSummary
) : BackendResult() {
    override fun toString(): String =
        "SummaryBackendData(userIdentifications=$userIdentifications, userData=$userData)"
}
