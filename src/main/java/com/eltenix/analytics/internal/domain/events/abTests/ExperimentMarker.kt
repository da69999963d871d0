package com.eltenix.analytics.internal.domain.events.abTests

/**
 * Equality and hash cover both idKey and group, so the same experiment in two groups gives two
 * distinct markers.
 */
internal class ExperimentMarker(val idKey: Long, val group: String) {
    override fun equals(other: Any?): Boolean{
        if (this === other) return true
        if (other !is ExperimentMarker) return false
        if (idKey != other.idKey) return false
        if (group != other.group) return false
        return true
    }

    override fun hashCode(): Int{
        var result = idKey.hashCode()
        result = 31 * result + group.hashCode()
        return result
    }

    override fun toString(): String {
        return "ExperimentMarker(idKey=$idKey, group=$group)"
    }
}
