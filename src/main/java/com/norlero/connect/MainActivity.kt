/*
 * Hosts a Conductor router as the app's single screen container and chooses the first screen.
 * onCreate restores the saved backstack only once sign-up is finished or a backstack was already
 * dropped in this process. When nothing is restored, it roots the router at onboarding or at
 * MainController. Each controller change logs the backstack. Deep-link intents arriving through
 * onNewIntent push a legal-text screen, and back presses reach the router before the activity.
 */
package com.norlero.connect

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.push.Firebase
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.base.printableBackstack
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.onboarding.OnboardingManager
import com.norlero.connect.ui.onboarding.TOSPrivacyController
import timber.log.Timber

/**
 * Top-level, so it outlives activity recreation but resets when the process dies. Before sign-up,
 * the first onCreate in a process drops its bundle and sets this to true, so later recreations
 * keep their state.
 */
private var keepBackstack = false

class MainActivity : AppCompatActivity() {
    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Fresh sign up workflow, ignore stale backstack in order to always start sign up at the first screen
        val backstack = if (keepBackstack || Persistency.isSignUpFinished) savedInstanceState else null.also { keepBackstack = true }

        // With a null bundle the router starts empty, so the root check below always runs.
        router = Conductor.attachRouter(this, findViewById<ChangeHandlerFrameLayout>(R.id.controller_container), backstack)
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup,
                                         handler: ControllerChangeHandler) {
                // Timber's tag applies only to the next log call, so it is set on each change.
                Timber.tag("Backstack")
                Timber.d(router.printableBackstack())
            }

            override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup,
                                           handler: ControllerChangeHandler) {
            }
        })

        // Skipped when controllers were restored from the saved backstack.
        if (!router.hasRootController()) {
            val onboardingManager = OnboardingManager(router)
            if (onboardingManager.needsToShowOnboarding()) onboardingManager.showCurrent() else router.setRoot(RouterTransaction.with(MainController()))
        }

        Firebase.sendTokenToServerIfNeeded()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val data: Uri? = intent?.data
        if (data != null && data.scheme.startsWith("connect")) {
            router.pushController(TOSPrivacyController(data.host).withHorizontalTransaction())

            // Any host is pushed above, but only these two are logged.
            when (data.host) {
                "privacy" -> Analytics.logEvent(Event.Contents.legalPP)
                "tos" -> Analytics.logEvent(Event.Contents.legalTC)
            }
        }
    }

    override fun onBackPressed() {
        // handleBack returns false when the router has nothing to pop, and the default behaviour
        // then finishes the activity.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }
}
