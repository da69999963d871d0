package com.eltenix.analytics.internal.domain.events.progressionEvent

/**
 * The outcome of a finished progression; null fields are left out of the event.
 */
internal data class ProgressionResult(
    val successfulCompletion: Boolean,
    val duration: Int?,
    val difficulty: Int?,
    val source: String?
)
