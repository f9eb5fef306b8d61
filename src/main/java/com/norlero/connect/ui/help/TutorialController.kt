/*
 * Shows one help tutorial: a Tutorial is serialized into the controller's bundle and read back
 * when the view is created. Its title goes on the toolbar, and a bundled HTML asset named by its
 * resource is loaded into a WebView. Link taps in that page are intercepted: web and phone links
 * go to outside apps, mail links open a prefilled message, and "connect:" links push in-app
 * screens when the stored sign-up flags allow. The toolbar's navigation button pops this
 * controller, and each attach logs a help-article screen event.
 */
package com.norlero.connect.ui.help

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.norlero.connect.BuildConfig
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.band.MyBandController
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.util.WebViewClientCompat
import org.koin.standalone.KoinComponent

class TutorialController(bundle: Bundle? = null) : BaseController(bundle), KoinComponent {

    constructor(tutorial: Tutorial) : this(Bundle().apply { putSerializable(TUTORIAL_KEY, tutorial) })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.tutorial_controller, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // The unchecked cast needs the Tutorial entry: a missing entry yields null, and the cast
        // to a non-null Tutorial then throws, so this controller must be built through the
        // Tutorial constructor.
        val tutorial = args.getSerializable(TUTORIAL_KEY) as Tutorial

        containerView.findViewById<Toolbar>(R.id.tutorial_toolbar).apply {
            title = tutorial.title
        }

        containerView.findViewById<WebView>(R.id.tutorial_webview).apply {
            // The page path is built from the resource name, e.g. a resource "pairing" loads
            // helpTutorials/pairing.html from the app's assets.
            loadUrl("file:///android_asset/helpTutorials/${tutorial.resource}.html")
        }

        containerView.findViewById<WebView>(R.id.tutorial_webview).apply {
            // Returning true means the link was handled here and the WebView does not navigate;
            // returning false lets the WebView load the URL itself.
            webViewClient = object : WebViewClientCompat() {
                override fun shouldOverrideUrlCompat(view: WebView, url: String): Boolean {
                    val uri = Uri.parse(url)

                    // A URL with no scheme is left to the WebView by returning false.
                    when (uri.scheme ?: return false) {
                        "http", "https" -> startActivity(Intent(Intent.ACTION_VIEW, uri))
                        "tel" -> startActivity(Intent(Intent.ACTION_DIAL, uri))
                        "mailto" -> {
                            // Without a stored band serial, the first line holds only the app name
                            // and version; with a serial, the serial is appended after a space.
                            val details = run {
                                val serial = Persistency.bandSerial
                                if (serial != null) "Connect ${BuildConfig.VERSION_NAME} $serial" else "Connect ${BuildConfig.VERSION_NAME}"
                            }

                            val text = "$details\n\nHi norlero Support team,\n\n"
                            val emailIntent = Intent(Intent.ACTION_SENDTO, uri).apply { putExtra(Intent.EXTRA_TEXT, text) }
                            // This starts the intent through the WebView's context, not through
                            // the controller's startActivity used for web and phone links.
                            view.context.startActivity(emailIntent)
                        }
                        "connect" -> {
                            // In-app links from the help pages
                            when (uri.schemeSpecificPart) {
                                "mywristband" -> {
                                    // The band screen opens only after sign-up is finished and the
                                    // profile is a wearer's; otherwise the tap is consumed with no
                                    // effect.
                                    if (Persistency.isSignUpFinished && Persistency.isWearerProfile) {
                                        router.pushController(MyBandController().withHorizontalTransaction())
                                    }
                                }
                                "addconnection" -> {
                                    if (Persistency.isSignUpFinished) {
                                        router.pushController(AddConnectionController().withHorizontalTransaction())
                                    }
                                }
                            }
                        }
                        else -> return false
                    }

                    // This is reached for every handled scheme, including connect links whose
                    // guard failed.
                    return true
                }
            }
        }

        // This pops this exact controller instance rather than whatever is on top.
        containerView.findViewById<Toolbar>(R.id.tutorial_toolbar).setNavigationOnClickListener { router.popController(this@TutorialController) }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The event is logged on every attach, so coming back to this screen logs it again.
        Analytics.logEvent(Event.Screens.helpArticle)
    }

    private companion object {
        const val TUTORIAL_KEY = "tutorial_key"
    }
}
