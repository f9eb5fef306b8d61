/*
 * Runs the onboarding flow as a fixed sequence of phases, each mapped to one controller. The
 * starting phase comes from stored profile flags. showCurrent and showNext show the matching
 * controller on the router and give onboarding controllers a reference back to this manager so
 * they can advance the flow. showNext does not advance the phase itself: a router change listener
 * works it out again from whichever controller is being shown, so popping back also moves the
 * phase backwards. Once MainController appears the phase is finished and the listener detaches.
 */
package com.norlero.connect.ui.onboarding

import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.help.HelpController
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class OnboardingManager(
        val router: Router,
        private var currentPhase: Phase = Companion.getInitialPhase()
) : KoinComponent {

    private val bandManager: BandManager by inject()

    /**
     * The listener is registered once per manager and runs on every push, pop or root change of
     * this router.
     */
    init {
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(to: Controller?, from: Controller?,
                                         isPush: Boolean, container: ViewGroup,
                                         handler: ControllerChangeHandler) {

                // Controllers that map to no phase, such as HelpController, leave currentPhase
                // unchanged, so coming back from help resumes the same step.
                getCurrentPhaseFromController(to)?.also { currentPhase = it }
                // Once finished, the listener removes itself, so later navigation in the main app
                // no longer touches the phase or the band pairing.
                if (currentPhase == Phase.finished) {
                    router.removeChangeListener(this)
                }

                // Entering the scan screen from anywhere but the scan listing or help drops the current pairing
                if (to is OnboardingScanController && from !is OnboardingScanListingController && from !is HelpController) {
                    // For example, popping back to scan from phone validation while paired
                    // unregisters the band, but returning from the listing or help keeps it.
                    if (Persistency.isPaired()) {
                        bandManager.unregister()
                    }
                }
            }

            override fun onChangeCompleted(to: Controller?, from: Controller?,
                                           isPush: Boolean, container: ViewGroup,
                                           handler: ControllerChangeHandler) {
            }
        })
    }

    fun showCurrent() {
        // Onboarding controllers get the back reference they need to call showNext, and other
        // controller types are shown without it.
        val currentController = currentPhase.getController().also {(it as? OnboardingController)?.onboardingManager = this }
        // With an empty router the controller becomes the root; otherwise it is pushed with the
        // horizontal transition.
        if (!router.hasRootController()){
            router.setRoot(RouterTransaction.with(currentController))
        } else {
            router.pushController(currentController.withHorizontalTransaction())
        }
    }

    fun showNext() {
        // Navigation is skipped when the activity is missing or destroyed: a null activity yields
        // null, which is not false.
        if( router.activity?.isDestroyed == false ) {
            // currentPhase is not changed here; the router listener updates it when the change to
            // this controller starts.
            val nextController = nextPhase.getController()
            val isOnboarding = nextController is OnboardingController
            (nextController as? OnboardingController)?.onboardingManager = this

            // Onboarding steps stack up so back returns to the previous step, while any other
            // controller replaces the stack as root and drops the onboarding history.
            if (isOnboarding)
                router.pushController(nextController.withHorizontalTransaction())
            else
                router.setRoot(nextController.withHorizontalTransaction())
        }
    }

    /**
     * True while sign-up is unfinished, and also when a re-pair is needed after sign-up.
     */
    fun needsToShowOnboarding(): Boolean {
        return !Persistency.isSignUpFinished || Persistency.needsRepairing()
    }

    /**
     * This is the inverse of Phase.getController, and it returns null for controllers outside the
     * flow.
     */
    private fun getCurrentPhaseFromController(controller: Controller?): OnboardingManager.Phase? =
            when (controller) {
                is OnboardingWelcomeController -> Phase.welcome
                is OnboardingNameController -> Phase.username
                is OnboardingPhoneController -> Phase.phone
                is OnboardingScanController -> Phase.scan
                is OnboardingPhoneValidationController -> Phase.phoneValidation
                is OnboardingAddConnectionsController -> Phase.addConnections
                is MainController -> Phase.finished
                else -> null
            }

    /**
     * A wearer profile goes welcome, username, phone, scan, phoneValidation, finished, and any
     * other profile skips scan and goes phoneValidation, addConnections, finished. finished maps
     * to itself.
     */
    private val nextPhase: Phase
        get() {
           return when (currentPhase) {
                Phase.welcome -> Phase.username
                Phase.username -> Phase.phone
                Phase.phone -> if (Persistency.isWearerProfile) Phase.scan else Phase.phoneValidation
                Phase.scan -> Phase.phoneValidation
                Phase.phoneValidation -> if (Persistency.isWearerProfile) Phase.finished else Phase.addConnections
                Phase.addConnections -> Phase.finished
                Phase.finished -> currentPhase
            }
        }

    enum class Phase {
        welcome,
        username,
        phone,
        scan,
        phoneValidation,
        addConnections,
        finished;

        /**
         * Each call builds a new controller instance.
         */
        fun getController(): Controller =
                when (this) {
                    welcome -> OnboardingWelcomeController()
                    username -> OnboardingNameController()
                    phone -> OnboardingPhoneController()
                    scan -> OnboardingScanController()
                    phoneValidation -> OnboardingPhoneValidationController()
                    addConnections -> OnboardingAddConnectionsController()
                    finished -> MainController()
                }


    }

    companion object {
        /**
         * Order matters: a wearer needing repair starts at scan even when sign-up is finished,
         * because that check runs first.
         */
        private fun getInitialPhase(): Phase {
            return if(Persistency.isWearerProfile && Persistency.needsRepairing()) {
                Phase.scan
            }else if (Persistency.isSignUpFinished) {
                Phase.finished
            }else{
                Phase.welcome
            }
        }
    }

}
