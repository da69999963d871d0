package com.eltenix.analytics.internal.domain.events.people

/**
 * Parameter with a value of type Double
 */
public data class PeopleParameterDouble(var value: Double) : PeopleParameter()
