/*
 * Onboarding screen that asks for the profile name. The agree button is enabled only while the
 * name field holds non-blank text, and tapping it stores the typed text in Persistency.profileName
 * before moving to the next screen. The screen also shows the terms text as clickable HTML, routes
 * the toolbar back arrow through the router, and logs a screen event on each attach.
 */
package com.norlero.connect.ui.onboarding

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents

class OnboardingNameController : OnboardingController() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            inflater.inflate(R.layout.onboarding_name, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // The field is read at tap time and its text is stored exactly as typed, surrounding
        // spaces included, because only the blank check gates it.
        containerView.findViewById<Button>(R.id.onboard_btn_agree)
                .clicks().subscribeWithView {
            Persistency.profileName = containerView.findViewById<EditText>(R.id.onboard_name_edit).text.toString()
            showNextScreen()
        }

        // This runs after every edit, and RxBinding also emits the current text on subscribe, so
        // the button state is set before any typing. For example, "   " disables the button and
        // "Ann" enables it.
        containerView.findViewById<EditText>(R.id.onboard_name_edit)
                .afterTextChangeEvents().subscribeWithView { _ ->
            containerView.findViewById<Button>(R.id.onboard_btn_agree)
                    .apply {
                        isEnabled = isValidName(containerView.findViewById<EditText>(R.id.onboard_name_edit).text)
                    }
        }

        containerView.findViewById<Toolbar>(R.id.onboard_name_toolbar)
                .apply {
                    setNavigationOnClickListener {
                        // Going through the router makes the arrow act like system back and pop to
                        // the previous onboarding step.
                        router.handleBack()
                    }
                }

        val htmlText = view.context.getString(R.string.tap_agree)
        with(containerView.findViewById<TextView>(R.id.onboard_txt_tos)) {
            // FROM_HTML_MODE_LEGACY exists only from API 24, so older versions use the deprecated
            // single-argument overload.
            text = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlText)
            }
            // Without this movement method, links inside the HTML would not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        containerView.findViewById<EditText>(R.id.onboard_name_edit).showKeyboardOnFocus()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // This is logged on every attach, so returning to this screen logs the event again.
        Analytics.logEvent(Event.Screens.onboardingName)
    }

    override fun onDestroyView(view: View) {
        (containerView.findViewById(R.id.onboard_name_toolbar) as Toolbar)
                .apply {
                    // Clearing the listener drops the lambda that captures this controller once
                    // the view is gone.
                    setNavigationOnClickListener(null)
                }

        super.onDestroyView(view)
    }

    /**
     * Null, empty and whitespace-only text all count as invalid.
     */
    private fun isValidName(name: CharSequence?) = name != null && !name.isBlank()
}
