package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.UserSummary
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceState
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.PeopleEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController

internal class AbTestLogic(servicesFactory: ServicesFactory, val eventController: IEventController) : IAbTestLogic{
    val abTestConfigService = servicesFactory.abTestConfigService
    val remoteConfigService = servicesFactory.abTestRemoteConfigService
    val involvedExperiments = servicesFactory.involvedExperimentsService
    val suitableExperiments = servicesFactory.suitableExperimentsService
    val userConfigService = servicesFactory.userConfigService
    val taskService = servicesFactory.taskService
    private val reportService = servicesFactory.reportService
    private val userService = servicesFactory.userService
    val projectService = servicesFactory.projectService
    private val peopleService = servicesFactory.peopleService

    var listener: DTDRemoteConfigListener? = null
    var active = true
    var stopped = false

    override fun applyConfig(){
        //find involved experiment
        val experimentMarker = involvedExperiments.getCacheExperimentMarker()
        if (experimentMarker == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }

        if (involvedExperiments.isActiveExperimentStarted()) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }

        //stop activation task
        taskService.activationTask.stopTask()
        //start active experiment
        involvedExperiments.startActiveExperiment()
        involvedExperiments.activateExperimentMarker()
        //load involved experiment
        val marker = involvedExperiments.tryLoadExperimentMarker()
        eventController.experimentMarker = marker
        eventController.eventProvider = null
        resumeEventReporting()
    }

    override fun resetConfig(){
        //get experiment marker. null or current experiment
        val experimentMarker = involvedExperiments.tryLoadExperimentMarker()
        //get experiments ids that fit the conditions
        val suitableIds = suitableExperiments.getSuitableExperiments()
        if(experimentMarker != null){
            //cancel
            cancelExperiments(listOf(experimentMarker.id))
            Logger.warning("[A/B-Test Module] Involved experiment [${experimentMarker.id}] canceled!")
        }else if(suitableIds.isNotEmpty()){
            //cancel
            cancelExperiments(suitableIds)
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableIds] canceled!")
        }else{
            //show no experiment
            Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    fun startConfigTimer() {
        // clear expired experiments if exists
        remoteConfigService.deleteExpiredExperiments()
        // update audience state
        updateAudienceState(null)
        // launch get-suitable-experiments service
        abTestConfigService.receiveABConfig()
        //if configTask waiting is done return
        if (taskService.configTask.isTimeoutValid) {
            return
        }

        if (taskService.configTask.holdUpTime > 0) {
            // launch config timer
            taskService.configTask.launchTask {
                // stop ABTestLogic
                stopped = true
                //if configTask is done first then call the callback
                listener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
                Logger.debug("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
            }
        }
    }

    fun resumeEventReporting() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    fun installEventProvider() {
        //first run
        handleEvent(null)
        eventController.eventProvider = {
            //next times only with event
            handleEvent(it)
        }
    }

    override fun getConfig(): Map<String, Any> = userConfigService.getUserConfig()

    override fun startActivity() {
        active = true

        if(involvedExperiments.isMarkedExperimentFound()){
            return
        }

        if(eventController.eventProvider == null) {
            eventController.eventProvider = {
                //next times only with event
                handleEvent(it)
            }
        }
    }

    override fun stopActivity() {
        active = false

        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()

            //we have to resume event sending we suppressed when we got event-connected experiment
            resumeEventReporting()
            //set user configuration empty
            userConfigService.clearRemoteConfigParameters()
            //mark suitable experiments as processed
            suitableExperiments.markAsProcessed(suitableExperiments.getSuitableExperiments())

            if(involvedExperiments.getCacheExperimentMarker() == null) {
                //call callback on complete
                listener?.onChanged(DTDRemoteConfigChangeResult.Failure, Exception("[A/B-Test Module] Offer refused, because application enter background"))
            }
            //reset marker
            involvedExperiments.clearExperimentMarker()
        }

        eventController.eventProvider = null
    }

    /**
     * Apply found experiment
     */
    fun applyExperiment(marker: ExperimentMarker) {
        //stop report sending right now, to get current event state right now
        eventController.stopReportSending()
        taskService.configTask.stopTask()

        //launch activation task
        taskService.activationTask.launchTask {
            val involvedMarker = involvedExperiments.tryLoadExperimentMarker()
            if (involvedMarker != null) {
                //mark experiment as processed to avoid reuse it in future
                Logger.error("[A/B-Test Module] Involved experiment [${involvedMarker.id}] was cancelled.\n\tReason: time is over")
                suitableExperiments.markAsProcessed(listOf(involvedMarker.id))
            }else{
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }

            //clear configuration
            resetExperimentState(this@AbTestLogic)
        }

        listener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        listener?.onPrepareToChange()

        //process experiment and its remote configuration
        applyRemoteConfigParameters(marker)
    }

    fun applyRemoteConfigParameters(marker: ExperimentMarker) {
        if (userConfigService.toRemoteConfigParameters(marker)) {
            listener?.onChanged(DTDRemoteConfigChangeResult.Success)
        } else {
            val exception = Exception("[A/B-Test Module] Involved experiment [${marker.id}] was cancelled.\n" +
                    "\tReason: remote configuration intersection error")
            //cancel experiment
            cancelExperiments(listOf(marker.id))
            listener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
        }
    }

    private fun cancelExperiments(ids: List<Long>) {
        taskService.activationTask.stopTask()
        suitableExperiments.markAsProcessed(ids)

        eventController.experimentMarker = null
        userConfigService.clearRemoteConfigParameters()
        involvedExperiments.clearExperimentMarker()
        eventController.eventProvider = EventHandler(this)
        resumeEventReporting()
    }

    fun handleEvent(eventObject: EventObject?) {
        if(stopped){
            return
        }

        if (involvedExperiments.isMarkedExperimentFound()) {
            // we have nothing to do here
            //App is already found involved experiment
            return
        }

        //return suitable experiments
        val suitableIds = suitableExperiments.searchSuitableExperiments(eventObject)

        //if we have any suitable experiment
        if (eventController.isReportSendingEnable && suitableIds.isNotEmpty()) {
            Logger.info("[A/B-Test Module] Suitable experiment is found!")

            //freeze event
            if (eventObject != null) {
                eventController.freezeEvent(eventObject)
            }
            //send buffer event
            reportService.sendBufferedEvents()
            //suppress all events
            eventController.stopReportSending()
            //and stop listen to events right now
            eventController.eventProvider = null

            //mark all as processing
            suitableExperiments.addSuitableExperiments(suitableIds)
            //config in progress task is done. may be apply experiment
            if(taskService.configTask.isTimeoutValid){
                //stop config task
                taskService.configTask.stopTask()
                listener?.onReceived(DTDRemoteConfigReceiveResult.Success)
            }

            //pre-apply experiment logic
            listener?.onPrepareToChange()
            //launch activation task
            taskService.activationTask.launchTask {
                val involvedMarker = involvedExperiments.tryLoadExperimentMarker()
                if (involvedMarker != null) {
                    //mark experiment as processed to avoid reuse it in future
                    suitableExperiments.markAsProcessed(listOf(involvedMarker.id))
                    Logger.warning("[A/B-Test Module] Involved experiment [${involvedMarker.id}] was cancelled.\n\tReason: time is over")
                }

                //clear configuration
                resetExperimentState(this@AbTestLogic)
            }
            // send ab_backend_offers
            abTestConfigService.receiveAbBackendOffers()
        }
    }

    fun updateAudienceState(userData: UserSummary?) {
        if (stopped) {
            //finish ABTestLogic
            return
        }
        //current level and parameters
        val level = userService.userLevel
        val parameters = peopleService.getParameters(true)

        //event
        val event = PeopleEvent(level, 0L, parameters, null)

        val deviceResolution = projectService.deviceResolution
        val screenInches = deviceResolution.screenInches
        val language = projectService.deviceConstants.language
        val country = remoteConfigService.getUserProperties()?.country
        val levels = userService.userLevel
        val audienceState = AudienceState(screenInches, country, language, null, levels)

        //remove old audience check marks
        suitableExperiments.removeAudienceCheckMarks()
        //update audience state
        suitableExperiments.updateActiveAudienceState(audienceState, event, userData)
    }

    companion object{
        fun resetExperimentState(abTestLogic: AbTestLogic) {
            abTestLogic.userConfigService.clearRemoteConfigParameters()
            abTestLogic.involvedExperiments.clearExperimentMarker()
            abTestLogic.eventController.eventProvider = EventHandler(abTestLogic)
            abTestLogic.resumeEventReporting()
        }
    }
}
