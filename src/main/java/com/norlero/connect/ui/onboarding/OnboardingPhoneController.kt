/*
 * Collects the user's phone number during onboarding and enables the next button only while the
 * country picker considers the full number valid. On tap, the number and country code are saved.
 * Wearer profiles then go straight to the next screen, while other profiles first register as a
 * monitor through Harrier, moving on after success or showing an error dialog after failure. The
 * registration subscription is kept in a field so extra taps are ignored and leaving the screen
 * disposes it.
 */
package com.norlero.connect.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.onboarding_phone.*

class OnboardingPhoneController : OnboardingController() {

    private var registration: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.onboarding_phone, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Linking the field to the picker lets fullNumberWithPlus and isValidFullNumber combine
        // the typed digits with the selected country code.
        onboard_ccp.registerCarrierNumberEditText(onboard_edit_phone)

        onboard_btn_next.clicks().subscribeWithView {
            savePhoneAndRegister(onboard_ccp.fullNumberWithPlus, onboard_ccp.selectedCountryCode)
        }

        // Validity is rechecked after every edit, so the button turns off again as soon as the
        // number becomes invalid.
        onboard_edit_phone.afterTextChangeEvents().subscribeWithView {
            onboard_btn_next.isEnabled = onboard_ccp.isValidFullNumber()
        }

        onboard_phone_toolbar.setNavigationOnClickListener {
            router.handleBack()
        }

        onboard_edit_phone.showKeyboardOnFocus()

    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        Analytics.logEvent(Event.Screens.onboardingNumber)
    }


    override fun onDestroy() {
        // Leaving the screen drops a registration still running, so nothing navigates afterwards
        registration?.dispose()
        super.onDestroy()
    }

    override fun onDestroyView(view: View) {
        // Clearing the listener drops the lambda that captures this controller before the view is
        // released.
        onboard_phone_toolbar.setNavigationOnClickListener(null)
        super.onDestroyView(view)
    }

    private fun savePhoneAndRegister(phoneNumber: String, countryCode: String) {
        // Both values are stored before branching, so they stay saved even when monitor
        // registration later fails.
        Persistency.profilePhone =  phoneNumber
        Persistency.profilePhoneCountry = countryCode
        if (Persistency.isWearerProfile) {
            showNextScreen()
        } else {
            registerMonitorAndContinue(phoneNumber)
        }
    }

    private fun registerMonitorAndContinue(phoneNumber: String) {
        // A tap while the registration runs starts no second one
        if (registration?.isDisposed == false) return

        val name = Persistency.profileName
        // The name comes from an earlier onboarding step. Results are observed on the main thread
        // because both handlers navigate or show UI.
        registration = Harrier.registerMonitor(name, phoneNumber)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showNextScreen()
                },
                {
                    showRegisterMonitorErrorDialog()
                })
    }

    private fun showRegisterMonitorErrorDialog() {
        // When the controller has no activity, no dialog is shown and the failure passes silently.
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(R.string.register_error)
                    .positiveText(android.R.string.ok)
                    .show()

        }
    }

}
