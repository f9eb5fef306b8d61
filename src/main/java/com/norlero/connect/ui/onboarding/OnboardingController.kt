/*
 * Base for onboarding screens that holds an optional onboarding manager assigned from outside and,
 * when the layout has one, wires the help button to push a help screen.
 */
package com.norlero.connect.ui.onboarding

import android.os.Bundle
import android.view.View
import com.norlero.connect.R
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.help.HelpController
import com.norlero.connect.widget.TextViewDrawableSize
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView

abstract class OnboardingController(bundle: Bundle? = null) : BaseController(bundle) {

    /**
     * Stays null until a caller assigns it, and each use goes through a safe call.
     */
    var onboardingManager: OnboardingManager? = null

    open fun showNextScreen() {
        // With no manager assigned, moving on just pops this controller off the router.
        onboardingManager?.showNext() ?: router.popCurrentController()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The help button is optional in onboarding layouts
        containerView.findViewById<TextViewDrawableSize>(R.id.onboarding_help)?.let { RxView.clicks(it).map(VoidToUnit) }
                ?.subscribeWithView {
                    router.pushController(HelpController(true).withHorizontalTransaction())
                }
    }
}
