/*
 * Hosts the help list in one of two modes, chosen by a boolean kept in the controller's args:
 * opened from onboarding or shown as a tab. onViewCreated sets up the toolbar and a HelpAdapter,
 * then picks which rows to show; for a wearer profile it follows the paired band stream. The
 * controller is the adapter's Listener, so row clicks come back here and push the My band,
 * Settings or tutorial screens onto rootRouter, logging analytics for tutorials. onAttach sets the
 * parent's title and logs a screen event each time the view attaches.
 */
package com.norlero.connect.ui.help

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.Optional
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.band.MyBandController
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.rootRouter
import com.norlero.connect.ui.base.withHorizontalTransaction

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class HelpController(bundle: Bundle? = null) : BaseController(bundle), HelpAdapter.Listener, KoinComponent {

    /**
     * Read lazily from args on first use; a missing key reads as false, which means tab mode.
     */
    private val fromOnboarding: Boolean by lazy {
        args.getBoolean(ONBOARDING_KEY)
    }

    private val bandManager: BandManager by inject()

    private var adapter: HelpAdapter? = null

    /**
     * Puts the flag into a Bundle under ONBOARDING_KEY, so the primary constructor's args carry
     * it.
     */
    constructor(onboarding: Boolean) : this(
            Bundle().apply { putBoolean(ONBOARDING_KEY, onboarding) }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View =
            inflater.inflate(R.layout.help_controller, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The toolbar shows only from onboarding, where its navigation button pops this controller
        // from its own router; in tab mode it stays hidden.
        containerView.findViewById<Toolbar>(R.id.help_toolbar).visibility =
                if (fromOnboarding) View.VISIBLE else View.GONE
        containerView.findViewById<Toolbar>(R.id.help_toolbar).setNavigationOnClickListener {
            router.popController(this)
        }
        // A new adapter is built for each created view, using the main tutorials list.
        val helpAdapter = HelpAdapter(this, Tutorial.mainTutorials)
        containerView.findViewById<RecyclerView>(R.id.help_recycler).adapter = helpAdapter
        containerView.findViewById<RecyclerView>(R.id.help_recycler).addItemDecoration(HelpDividerItemDecoration(view.context))
        adapter = helpAdapter
        if (fromOnboarding) {
            // Onboarding shows only the tutorials and the version row, with no band.
            helpAdapter.updateItems(false, false, null)
        } else {
            if (Persistency.isWearerProfile) {
                // startWith an empty Optional gives an immediate first update, so the My band and
                // Settings rows appear before any paired band is emitted. Each later emission
                // rebuilds the list with that device, or with null when the Optional is empty.
                // observeOn moves the updates to the main thread, where the adapter must be
                // changed.
                bandManager.pairedBandFlowable.startWith(Optional.empty<BandDevice>())
                        .observeOn(AndroidSchedulers.mainThread()).subscribeWithView { device ->
                    helpAdapter.updateItems(true, true, device.value)
                }
            } else {
                // Non-wearer profiles get the Settings row but no My band row.
                helpAdapter.updateItems(false, true, null)
            }
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        (parentController as? MainController)?.setTitle(view.context.getString(R.string.help))
        // Runs on every attach, so coming back to this screen logs the screen event again.
        Analytics.logEvent(if (fromOnboarding) Event.Screens.onboardingHelp else Event.Screens.tabHelp)
    }

    override fun onMyBandClick() {
        // Destinations are pushed on rootRouter, not on this controller's own router, with a
        // horizontal transaction.
        rootRouter.pushController(MyBandController().withHorizontalTransaction())
    }

    override fun onSettingsClick() {
        rootRouter.pushController(SettingsController().withHorizontalTransaction())
    }

    override fun onTutorialClick(item: Tutorial) {
        // The wristband and clip entries open a SubTutorialController; every other tutorial opens
        // a TutorialController.
        val controller = when (item) {
            Tutorial.NorleroWristband, Tutorial.NorleroClip -> SubTutorialController(item)
            else -> TutorialController(item)
        }
        rootRouter.pushController(controller.withHorizontalTransaction())
        // Band and clip variants share one event. A tutorial with no case returns from the method
        // without logging, after its screen has already been pushed.
        Analytics.logEvent(when (item) {
            Tutorial.Intro -> Event.Contents.helpTutorialIntro
            Tutorial.BandWhatsInTheBox, Tutorial.ClipWhatsInTheBox -> Event.Contents.helpTutorialBox
            Tutorial.BandCharging, Tutorial.ClipCharging -> Event.Contents.helpTutorialCharging
            Tutorial.BandHelp, Tutorial.ClipHelp -> Event.Contents.helpTutorialBand
            Tutorial.Alerts -> Event.Contents.helpTutorialAlerts
            Tutorial.Connections -> Event.Contents.helpTutorialConnections
            Tutorial.BandAddingBands -> Event.Contents.helpTutorialPairing
            Tutorial.Messaging -> Event.Contents.helpTutorialMessaging
            else -> return
        })
    }

    private companion object {
        /**
         * Bundle key for the onboarding flag, shared by the secondary constructor and
         * fromOnboarding.
         */
        const val ONBOARDING_KEY = "onboarding_key"
    }
}
