/*
 * Declares an empty singleton object with no members or state.
 */
package com.eltenix.analytics.internal.platform.repository.utils

internal object RepositoryUtils
