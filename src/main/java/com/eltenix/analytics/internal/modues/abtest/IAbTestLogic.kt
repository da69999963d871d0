/*
 * Config read, reset and apply, plus foreground activity start and stop.
 */
package com.eltenix.analytics.internal.modues.abtest

interface IAbTestLogic {
    fun resetConfig()
    fun getConfig(): Map<String, Any>
    fun applyConfig()
    fun startActivity()
    fun stopActivity()
}
