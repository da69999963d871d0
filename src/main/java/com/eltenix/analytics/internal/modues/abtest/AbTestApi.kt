/*
 * Public A/B-test surface: initialize with logic and a lifecycle source, then read, reset or apply
 * config.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

interface AbTestApi {
    fun resetConfig()
    val config: Map<String, Any>
    fun initialize(abTestLogic: IAbTestLogic, repository: ILifecycleRepository)
    fun applyConfig()
}
