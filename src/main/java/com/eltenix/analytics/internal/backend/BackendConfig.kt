package com.eltenix.analytics.internal.backend

/**
 * Result of fetching the analytics config: the parsed entry, or why there is none.
 */
internal sealed class BackendConfig

/**
 * The answer was not a valid config, or the response was of an unexpected kind.
 */
internal object ConfigErr : BackendConfig()

/**
 * The backend could not be reached, answered an HTTP error, or the answer could not be read.
 */
internal object ConfigNoConnection : BackendConfig()

/**
 * A parsed analytics config. configuration is the answer's JSON text, kept in
 * projects.configuration (the validator reads its exclusions from there).
 */
internal data class ConfigEntry(
    val configuration: String,
    val userCounting: Boolean,
    val removeInactiveUsersData: Boolean,
    val resetRestoreHistory: Boolean
) : BackendConfig()
