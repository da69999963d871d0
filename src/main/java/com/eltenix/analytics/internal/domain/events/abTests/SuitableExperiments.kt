/*
 * Wraps a list of experiment ids and compares by the list's contents.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal class SuitableExperiments(
    var ids: List<Long>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuitableExperiments) return false

        // List equality is order-sensitive, so ids [1, 2] and [2, 1] are not equal.
        if (ids != other.ids) return false

        return true
    }

    override fun hashCode(): Int{
        return ids.hashCode()
    }

    override fun toString(): String {
        return "SuitableExperiments(ids=$ids)"
    }

}
