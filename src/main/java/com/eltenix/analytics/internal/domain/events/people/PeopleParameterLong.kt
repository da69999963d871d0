package com.eltenix.analytics.internal.domain.events.people

/**
 * Parameter with a value of type Long
 */
public data class PeopleParameterLong(var value: Long) : PeopleParameter()
