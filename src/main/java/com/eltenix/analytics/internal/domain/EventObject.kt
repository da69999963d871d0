/*
 * Gives AnalyticsEvent a second name, EventObject, for shared use.
 */
package com.eltenix.analytics.internal.domain

internal typealias EventObject = com.eltenix.analytics.internal.domain.events.AnalyticsEvent
