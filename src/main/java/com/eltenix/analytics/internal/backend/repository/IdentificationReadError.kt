/*
 * Returned by identify when the network layer yields ResponseDataReadError.
 */
package com.eltenix.analytics.internal.backend.repository

object IdentificationReadError : BackendResult()
