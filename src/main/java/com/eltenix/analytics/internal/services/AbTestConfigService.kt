package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.ExperimentsEmpty
import com.eltenix.analytics.internal.backend.repository.OfferEmpty
import com.eltenix.analytics.internal.backend.repository.OfferNoConnection
import com.eltenix.analytics.internal.backend.repository.RemoteConfigExperiments
import com.eltenix.analytics.internal.backend.repository.RemoteConfigOfferExperiments
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.ReceiveSuitableExperimentsCallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Asks the backend for the experiments and for the offer of the suitable ones, on the calling
 * thread, and hands each answer to the slot the start set (the handlers queue themselves).
 */
internal class AbTestConfigService(private val factory: ServicesFactory) {

    /** RemoteConfigReceivedHandler. */
    var onRemoteConfigReceived: ((RemoteConfigExperiments) -> Unit)? = null

    /** OffersCallback. */
    var onOffers: ReceiveSuitableExperimentsCallback? = null

    /** RunOfferTimeoutCheck, which asks again while the activation timeout holds. */
    var onOfferNoConnection: (() -> Unit)? = null

    /** ExperimentMarkerErrorHandler. */
    var onOfferError: ((Exception) -> Unit)? = null

    /**
     * Fetches the experiments. An answer without experiments is handed on as an empty list under
     * the stored version and properties; a failed request is only logged.
     */
    fun receiveABConfig() {
        val remoteConfig = factory.abTestRemoteConfigService
        val body = JSONObject().put("version", remoteConfig.getAbTestsProjectVersion() ?: 0L).toString()
        when (val result = factory.backend.fetchExperiments(factory.appId, BackendMessage(body, factory.projectService.identifiers))) {
            is RemoteConfigExperiments -> onRemoteConfigReceived?.invoke(result)
            is ExperimentsEmpty -> onRemoteConfigReceived?.invoke(
                RemoteConfigExperiments().apply {
                    version = remoteConfig.getAbTestsProjectVersion() ?: 0L
                    config = remoteConfig.getUserProperties()
                }
            )
            else -> Logger.warning("[A/B-Test Module] Experiments were not received: ${result::class.java.simpleName}")
        }
    }

    /**
     * Asks for the offer of the suitable experiments:
     * experiments → onOffers; empty → onOffers with no experiment (refused);
     * no connection → onOfferNoConnection after a short pause; anything else → onOfferError.
     */
    fun receiveAbBackendOffers() {
        val ids = factory.suitableExperimentsService.getSuitableExperiments()
        if (ids.isEmpty()) {
            Logger.warning("[A/B-Test Module] No suitable experiments to ask an offer for")
            return
        }
        val suitable = SuitableExperiments(ids)
        val body = JSONObject().put("experiments", JSONArray(ids)).toString()
        when (val result = factory.backend.fetchOffer(factory.appId, BackendMessage(body, factory.projectService.identifiers))) {
            is RemoteConfigOfferExperiments -> onOffers?.invoke(result.involvedExperiments, suitable)
            is OfferEmpty -> onOffers?.invoke(emptyList(), suitable)
            is OfferNoConnection -> {
                Logger.warning("[A/B-Test Module] No connection for the offer, asking again shortly")
                retryScheduler.schedule(Runnable { onOfferNoConnection?.invoke() }, OFFER_RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
            }
            else -> onOfferError?.invoke(
                Exception("[A/B-Test Module] The offer answer cannot be read: ${result::class.java.simpleName}")
            )
        }
    }

    private companion object {
        /** Pause before asking again after a failed connection. */
        const val OFFER_RETRY_DELAY_MS = 500L

        val retryScheduler = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "eltenix-offer-retry").apply { isDaemon = true }
        }
    }
}
