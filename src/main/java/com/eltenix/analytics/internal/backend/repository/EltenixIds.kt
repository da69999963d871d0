/*
 * Holds three optional identifiers as a backend result and compares them by value. equals and
 * hashCode both walk eltenixId, crossPlatformEltenixId and eltenixIdTimestamp in that order, so
 * equal objects hash alike. toString prints only the fields that are set.
 */
package com.eltenix.analytics.internal.backend.repository

internal class EltenixIds(
    public val eltenixId: Long? = null,
    public val crossPlatformEltenixId: Long? = null,
    public val eltenixIdTimestamp: Long? = null
) : BackendResult() {

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EltenixIds) return false

        // These are nullable Long comparisons, so two nulls count as equal and a null never equals
        // a set value.
        if (eltenixId != other.eltenixId) return false
        if (crossPlatformEltenixId != other.crossPlatformEltenixId) return false
        if (eltenixIdTimestamp != other.eltenixIdTimestamp) return false

        return true
    }

    /**
     * Follows the same field order as equals; with eltenixId 1 and the rest null, the result is
     * 961.
     */
    public override fun hashCode(): Int {
        var result = eltenixId?.hashCode() ?: 0
        result = 31 * result + (crossPlatformEltenixId?.hashCode() ?: 0)
        result = 31 * result + (eltenixIdTimestamp?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String {
        val buffer = StringBuffer()

        if (eltenixId != null) buffer.append("\teltenixId: $eltenixId\n")
        if (crossPlatformEltenixId != null) buffer.append("\tcrossPlatformEltenixId: $crossPlatformEltenixId\n")
        if (eltenixIdTimestamp != null) buffer.append("\teltenixIdTimestamp: $eltenixIdTimestamp\n")

        // With all three fields null nothing is appended, and the text is Empty failed instead of
        // an empty string.
        return buffer.ifEmpty { "Empty failed" }.toString()
    }

}
