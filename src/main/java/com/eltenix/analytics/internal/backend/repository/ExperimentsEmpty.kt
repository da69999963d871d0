/*
 * Singleton experiments outcome marking an empty result, distinct from connection failures.
 */
package com.eltenix.analytics.internal.backend.repository

object ExperimentsEmpty: ExperimentsResult()
