package com.eltenix.analytics.internal.domain.events.people

/**
 * Class for parameters from People API events.
 */
sealed class PeopleParameter
