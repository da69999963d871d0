/*
 * Returned by fetchExperiments for connection, read, HTTP-error and do-not-retry responses.
 */
package com.eltenix.analytics.internal.backend.repository

object ExperimentsNoConnection: ExperimentsResult()
