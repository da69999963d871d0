/*
 * Holds an id and a list of mask event keys, with no behaviour.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal class EventMask(
    val idKey: Long,
    val maskEventKeys: List<String>
)
