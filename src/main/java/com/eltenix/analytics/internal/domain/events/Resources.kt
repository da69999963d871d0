/*
 * Wraps a map from resource name to amount. Equality and hashing delegate to the map, so two
 * wrappers with equal entries compare equal whatever their identity.
 */
package com.eltenix.analytics.internal.domain.events

class Resources(var resources: Map<String, Long>) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Resources) return false

        if (resources != other.resources) return false

        return true
    }

    override fun hashCode(): Int {
        return resources.hashCode()
    }

    override fun toString(): String {
        return "Resources(resource=$resources)"
    }


}
