package com.eltenix.analytics.internal.domain.events.people

/**
 * Parameter with a value of type String
 */
public data class PeopleParameterString(var value: String) : PeopleParameter()
