/*
 * Shows the first onboarding screen. Its two buttons each store a yes or no answer in
 * Persistency.isWearerProfile and then call showNextScreen. When the screen is attached, it logs
 * the screen view and offers the MIUI permission dialog.
 */
package com.norlero.connect.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.util.MiuiUtils
import com.jakewharton.rxbinding2.view.clicks
import kotlinx.android.synthetic.main.onboarding_welcome.view.*

class OnboardingWelcomeController: OnboardingController() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.onboarding_welcome, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val welcomeYes = containerView.welcome_yes
        welcomeYes.clicks()
            .subscribeWithView {
                // The flag is written before moving on, so anything that reads it later sees this
                // choice, such as BLEAwareController when it registers for Bluetooth state.
                Persistency.isWearerProfile = true
                showNextScreen()
            }

        val welcomeNo  = containerView.welcome_no
        welcomeNo.clicks()
            .subscribeWithView {
                Persistency.isWearerProfile = false
                showNextScreen()
            }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        Analytics.logEvent(Event.Screens.onboardingHome)

        // activity is nullable, so the dialog is skipped when the controller has no Activity.
        activity?.also { MiuiUtils.showMiuiPermissionDialogIfNeeded(it) }
    }
}
