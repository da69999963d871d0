/*
 * Returned by fetchExperiments when the response matches none of its listed variants.
 */
package com.eltenix.analytics.internal.backend.repository

object ExperimentsUnknown: ExperimentsResult()
