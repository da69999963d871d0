/*
 * Closed hierarchy of fetchExperiments outcomes: parsed data or singleton status markers.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class ExperimentsResult
