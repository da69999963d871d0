package com.eltenix.analytics.internal.domain.events.people

/**
 * Parameter with a value of type Boolean
 */
public data class PeopleParameterBoolean(var value: Boolean) : PeopleParameter()
