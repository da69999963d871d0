/*
 * Singleton identification outcome; identify in BackendApiClient does not return it.
 */
package com.eltenix.analytics.internal.backend.repository

object IdentificationNotAvailable : BackendResult()
