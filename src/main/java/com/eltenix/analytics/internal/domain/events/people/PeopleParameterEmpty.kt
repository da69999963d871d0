package com.eltenix.analytics.internal.domain.events.people

/**
 * Parameter without a value, serialized as JSON null
 */
public data class PeopleParameterEmpty(var value: Any? = null) : PeopleParameter()
