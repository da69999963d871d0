package com.eltenix.analytics.external.abtest

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.AbTestApi
import com.eltenix.analytics.internal.modues.abtest.AbTestFacade

/**
 * Remote config and A/B tests: the app's default values, the two waiting times, and the current
 * config (defaults overlaid by the values of the user's A/B test group).
 */
object DTDRemoteConfig {

    /**
     * The one A/B facade; the start calls initialize on it.
     */
    internal val facade: AbTestApi = AbTestFacade()

    private val collection = DTDRemoteConfigCollection()

    /**
     * Seconds to wait for the experiments configuration; 0 means no wait timer. A negative or NaN
     * value is stored as 0.
     */
    @Volatile
    var remoteConfigWaiting: Double = 0.0
        set(value) {
            field = value.takeIf { it >= 0.0 } ?: 0.0
        }

    /**
     * Seconds to wait for the test group once the user matched an experiment. A negative or NaN
     * value is stored as 0.
     */
    @Volatile
    var groupDefinitionWaiting: Double = 10.0
        set(value) {
            field = value.takeIf { it >= 0.0 } ?: 0.0
        }

    /**
     * The app's default values, kept as a copy of the map given. Only keys present here are taken
     * from an A/B test group.
     */
    @Volatile
    var defaults: Map<String, Any> = emptyMap()
        set(value) {
            field = value.toMap()
        }

    /**
     * Rebuilt on each read: every default (source Default), then every value of the applied group
     * (source Remote) over it, as text.
     */
    val config: DTDRemoteConfigCollection
        get() = synchronized(collection) {
            collection.reset()
            defaults.forEach { (key, value) ->
                collection[key] = DTDRemoteConfigValue(value.toString(), DTDRemoteConfigSource.Default)
            }
            facade.config.forEach { (key, value) ->
                collection[key] = DTDRemoteConfigValue(value.toString(), DTDRemoteConfigSource.Remote)
            }
            collection
        }

    /**
     * Applies the values of the group received (queued).
     */
    fun applyConfig() {
        facade.applyConfig()
    }

    /**
     * Drops the group's values and leaves the experiment (queued).
     */
    fun resetConfig() {
        facade.resetConfig()
    }

    /**
     * Test experiments are taken from the experiments answer ("isTesting"); nothing is cached
     * here, so this only logs.
     */
    fun cacheTestExperiment() {
        Logger.info("[A/B-Test Module] cacheTestExperiment: test experiments come with the experiments configuration")
    }
}
