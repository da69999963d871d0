package com.eltenix.analytics.internal.backend.repository

/**
 * Successful identification: the user's identifiers together with the summary data.
 */
data class BackendSummaryData(
    val userIdentifications: UserIdentifications,
    val userData: UserSummary
) : BackendResult() {
    override fun toString(): String =
        "SummaryBackendData(userIdentifications=$userIdentifications, userData=$userData)"
}
