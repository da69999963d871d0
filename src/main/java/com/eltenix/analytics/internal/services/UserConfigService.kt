package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * The remote values of the user's A/B group, held in memory. DTDRemoteConfig.config reads them
 * (through AbTestFacade.config) from any thread.
 */
internal class UserConfigService(private val factory: ServicesFactory) {

    @Volatile
    private var userConfig: Map<String, Any> = emptyMap()

    fun getUserConfig(): Map<String, Any> = userConfig

    /**
     * Takes the values of the marker's group that have a key among DTDRemoteConfig.defaults.
     * False when the experiment or group is not stored or no key is shared.
     */
    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean {
        val experiment = factory.abTestRemoteConfigService.getExperiments()
            .firstOrNull { it.experimentId == marker.id }
        if (experiment == null) {
            Logger.error("[A/B-Test Module] Experiment [${marker.id}] is not stored")
            return false
        }
        val group = experiment.parameters.firstOrNull { it.key == marker.group }
        if (group == null) {
            Logger.error("[A/B-Test Module] Experiment [${marker.id}] has no group [${marker.group}]")
            return false
        }
        val defaultKeys = DTDRemoteConfig.defaults.keys
        val values = group.values.filter { (key, value) -> key in defaultKeys && value != JSONObject.NULL }
        if (values.isEmpty()) {
            Logger.error("[A/B-Test Module] Group [${marker.group}] shares no key with the defaults")
            return false
        }
        userConfig = values
        return true
    }

    fun clearRemoteConfigParameters() {
        userConfig = emptyMap()
    }
}
