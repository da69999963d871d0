/*
 * Common shape for events: a short type code and a serialized JSON string.
 */
package com.eltenix.analytics.internal.domain.events

interface AnalyticsEvent {
    val code: String
    val json: String
}
