/*
 * Shows the add-connections onboarding screen with skip and connect buttons. Skip only advances
 * the onboarding manager, while connect advances it and then pushes the add-connection screen with
 * a horizontal transition. Back finishes the hosting activity.
 */
package com.norlero.connect.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.norlero.connect.R
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView

class OnboardingAddConnectionsController : OnboardingController() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.onboarding_add_connections, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Each click is mapped to Unit and subscribed through subscribeWithView.
        RxView.clicks(containerView.findViewById<Button>(R.id.onboard_btn_skip)).map(VoidToUnit)
                .subscribeWithView {
                    onboardingManager?.showNext()
                }
        RxView.clicks(containerView.findViewById<Button>(R.id.onboard_btn_connect)).map(VoidToUnit)
                .subscribeWithView {
                    openAddConnections()
                }
    }

    private fun openAddConnections() {
        val controller = AddConnectionController()
        // The manager call is a safe call, so with no manager set the add-connection screen is
        // still pushed.
        onboardingManager?.showNext()
        router.pushController(controller.withHorizontalTransaction())
    }

    override fun handleBack(): Boolean {
        // Finishes the activity but still returns the base class's answer.
        activity?.finish()
        return super.handleBack()
    }
}
