/*
 * Forwards a list of inactive experiment IDs to the remote config service for state deletion.
 */
package com.eltenix.analytics.internal.modues.abtest

internal class DeleteInactiveExperimentsHandler(
    private val module: AbTestLogic
) : (List<String>) -> Unit {
    override fun invoke(inactiveExperimentIds: List<String>) {
        module.remoteConfigService.deleteInactiveExperimentsState(inactiveExperimentIds)
    }
}
