package com.eltenix.analytics.external.abtest

/**
 * Implemented by the app to follow the A/B test configuration. Called on the SDK's background
 * queue.
 */
interface DTDRemoteConfigListener {
    /**
     * The experiments configuration was received, was empty, or did not come in time.
     */
    fun onReceived(result: DTDRemoteConfigReceiveResult)

    /**
     * The user matched an experiment; a group is being requested.
     */
    fun onPrepareToChange()

    /**
     * The group's values are ready (Success; call applyConfig), or no group came (Failure, with
     * the reason in ex when known).
     */
    fun onChanged(result: DTDRemoteConfigChangeResult, ex: Exception? = null)
}
