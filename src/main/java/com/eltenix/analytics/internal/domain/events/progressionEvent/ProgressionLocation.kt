package com.eltenix.analytics.internal.domain.events.progressionEvent

/**
 * The progression in progress: its name, its start parameters and when it started (ms). Not an
 * event itself; the finish event reads it.
 */
internal data class ProgressionLocation(
    val eventName: String,
    val source: String?,
    val difficulty: Int?,
    val startTime: Long = System.currentTimeMillis()
)
