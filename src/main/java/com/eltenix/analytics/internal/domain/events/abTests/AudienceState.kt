/*
 * An immutable value describing screen diagonal, country, language, source and level, with
 * equality and hashing over all five fields.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal class AudienceState(
    val displayDiagonal: Double,
    val country: String?,
    val language: String?,
    val source: String?,
    val userLevel: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudienceState) return false

        if (displayDiagonal != other.displayDiagonal) return false
        if (country != other.country) return false
        if (language != other.language) return false
        if (source != other.source) return false
        if (userLevel != other.userLevel) return false

        return true
    }

    override fun hashCode(): Int {
        // Fields combine in declaration order with a factor of 31, and a null text field adds 0.
        var result = displayDiagonal.hashCode()
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + userLevel.hashCode()
        return result
    }

    override fun toString(): String {
        // The printed label is AudienceLocalData, so log output shows that name rather than
        // AudienceState.
        return "AudienceLocalData(displayDiagonal=$displayDiagonal, country=$country, language=$language, source=$source, userLevel=$userLevel)"
    }
}
