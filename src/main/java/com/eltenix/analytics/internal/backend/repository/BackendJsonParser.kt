/*
 * Turns successful backend response bodies into typed results; BackendApiClient calls it for
 * experiments, offer, identification and config responses.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig

internal interface BackendJsonParser {
    fun parseExperiments(json: String): ExperimentsResult

    fun parseOffer(json: String): BaseRecord

    fun parseIdentification(json: String): BackendResult

    fun parseConfig(json: String): BackendConfig
}
