/*
 * Returned by identify when the network layer yields a DoNotRetryIdentification response.
 */
package com.eltenix.analytics.internal.backend.repository

object IdentificationDoNotRetry : BackendResult()
