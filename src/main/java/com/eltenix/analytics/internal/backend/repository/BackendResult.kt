/*
 * Closed hierarchy of outcomes returned by identify and by the identification parser.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class BackendResult
