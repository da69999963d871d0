/*
 * Converts any People parameter to its plain value or to a numeric parameter. Each function
 * matches every subtype of the sealed class, so adding a subtype stops these when expressions
 * compiling until it is handled.
 */
package com.eltenix.analytics.internal.domain.events.people

internal fun PeopleParameter.rawValue(): Any? = when (this) {
    is PeopleParameterString -> value
    is PeopleParameterBoolean -> value
    is PeopleParameterLong -> value
    is PeopleParameterDouble -> value
    is PeopleParameterEmpty -> null
}

internal fun PeopleParameter.toDoubleParameter(): PeopleParameterDouble =
    when (this) {
        is PeopleParameterDouble -> PeopleParameterDouble(value)
        is PeopleParameterLong -> PeopleParameterDouble(value.toDouble())
        is PeopleParameterBoolean -> PeopleParameterDouble(0.0)
        is PeopleParameterString -> PeopleParameterDouble(0.0)
        is PeopleParameterEmpty -> PeopleParameterDouble(0.0)
    }

/**
 * Double values are truncated toward zero, so 3.9 becomes 3 and -3.9 becomes -3; Boolean, String
 * and Empty all yield 0.
 */
internal fun PeopleParameter.toLongParameter(): PeopleParameterLong =
    when (this) {
        is PeopleParameterDouble -> PeopleParameterLong(value.toLong())
        is PeopleParameterLong -> PeopleParameterLong(value)
        is PeopleParameterBoolean -> PeopleParameterLong(0)
        is PeopleParameterString -> PeopleParameterLong(0)
        is PeopleParameterEmpty -> PeopleParameterLong(0)
    }
