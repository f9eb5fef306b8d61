/*
 * Displays a bundled legal document, either the privacy policy or the terms of service, in a
 * WebView under a toolbar. The document name travels in the controller's args Bundle under URI_KEY
 * and is read back in onViewCreated. That one name picks both the toolbar title and the asset file
 * to load. The toolbar's navigation button pops this controller from the router.
 */
package com.norlero.connect.ui.onboarding

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.ui.base.BaseController
import kotlinx.android.synthetic.main.tutorial_controller.view.*

class TOSPrivacyController(bundle: Bundle? = null) : BaseController(bundle) {

    // Pass URI_PRIVACY or URI_ToS so that the title and the asset path match.
    constructor(uri: String) : this(Bundle().apply { putSerializable(URI_KEY, uri) })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.tutorial_controller, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val name = args.getSerializable(URI_KEY) as String

        // Any other name leaves the toolbar title unset but still loads common/<name>.html.
        when (name) {
            URI_PRIVACY -> containerView.tutorial_toolbar.setTitle(R.string.privacy_policy)
            URI_ToS     -> containerView.tutorial_toolbar.setTitle(R.string.terms_of_service)
        }

        // For example, URI_ToS opens common/tos.html from the assets. Each newline becomes <br/>
        // so that line breaks stay visible once rendered as HTML.
        val text = view.context.assets.open("common/$name.html")
            .bufferedReader()
            .use { it.readText() }
            .replace("\n", "<br/>")

        containerView.tutorial_webview.loadDataWithBaseURL("", text, "text/html", "UTF-8", "")

        containerView.tutorial_toolbar.setNavigationOnClickListener {
            router.popController(this@TOSPrivacyController)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        Analytics.logEvent(Event.Screens.onboardingLegal)
    }

    companion object {
        const val URI_PRIVACY = "privacy"
        const val URI_ToS     = "tos"

        private const val URI_KEY = "connect_uri"
    }
}
