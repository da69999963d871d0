package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.internal.core.ServicesFactory

/**
 * The two A/B timeouts: configTask waits for the experiments answer
 * (DTDRemoteConfig.remoteConfigWaiting), activationTask for the offer and then applyConfig
 * (DTDRemoteConfig.groupDefinitionWaiting). Both read their seconds live.
 */
internal class TaskService(private val factory: ServicesFactory) {

    val configTask = TimeoutTask { DTDRemoteConfig.remoteConfigWaiting }

    val activationTask = TimeoutTask { DTDRemoteConfig.groupDefinitionWaiting }
}
