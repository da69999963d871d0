package com.eltenix.analytics.internal.domain.events.abTests

/**
 * Equality and hash cover both id and group, so the same experiment in two groups gives two
 * distinct markers.
 */
internal class ExperimentMarker(val id: Long, val group: String) {
    override fun equals(other: Any?): Boolean{
        if (this === other) return true
        if (other !is ExperimentMarker) return false
        if (id != other.id) return false
        if (group != other.group) return false
        return true
    }

    override fun hashCode(): Int{
        var result = id.hashCode()
        result = 31 * result + group.hashCode()
        return result
    }

    override fun toString(): String {
        return "ExperimentMarker(id=$id, group=$group)"
    }
}
