/*
 * Shows a second-level help screen with a toolbar titled by the chosen Tutorial and a list of its
 * child tutorials. The Tutorial is stored in the args Bundle under SUBTUTORIAL_KEY and read back
 * in onViewCreated. HelpAdapter sends taps back through onTutorialClick, which pushes the next
 * screen and logs an analytics event.
 */
package com.norlero.connect.ui.help

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norlero.connect.R
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.rootRouter
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.util.setVisible

class SubTutorialController(args: Bundle? = null) : BaseController(args), HelpAdapter.Listener {

    /**
     * Storing the Tutorial in the Bundle lets the screen be rebuilt from its args alone.
     */
    constructor(tutorial: Tutorial) : this(Bundle().apply {
        putSerializable(SUBTUTORIAL_KEY, tutorial)
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ) = inflater.inflate(R.layout.help_controller, container, false)!!

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // The cast throws if the args hold no Tutorial, so this screen must be built through the
        // Tutorial constructor.
        val tutorial = args.getSerializable(SUBTUTORIAL_KEY) as Tutorial
        // NorleroWristband and NorleroClip expand to their child lists, and any other tutorial is
        // shown as a single row.
        val items: List<Tutorial> = when (tutorial) {
            Tutorial.NorleroWristband -> Tutorial.wristbandTutorials
            Tutorial.NorleroClip -> Tutorial.clipTutorials
            else -> listOf(tutorial)
        }

        containerView.findViewById<Toolbar>(R.id.help_toolbar).setVisible()
        // Back pops this controller from its own router, while taps push new screens onto
        // rootRouter.
        containerView.findViewById<Toolbar>(R.id.help_toolbar).setNavigationOnClickListener { router.popController(this) }
        containerView.findViewById<Toolbar>(R.id.help_toolbar).title = tutorial.title
        val adapter = HelpAdapter(this, items)
        containerView.findViewById<RecyclerView>(R.id.help_recycler).adapter = adapter
        containerView.findViewById<RecyclerView>(R.id.help_recycler).addItemDecoration(HelpDividerItemDecoration(view.context))

        adapter.updateItems(false, false, null, false)
    }

    override fun onTutorialClick(item: Tutorial) {
        // Picking NorleroClip opens another list of this kind showing clipTutorials, while a leaf
        // tutorial opens a TutorialController.
        val controller = when (item) {
            Tutorial.NorleroClip,
            Tutorial.NorleroWristband -> SubTutorialController(item)
            else -> TutorialController(item)
        }

        rootRouter.pushController(controller.withHorizontalTransaction())

        Analytics.logEvent(
            when (item) {
                Tutorial.ClipWhatsInTheBox,
                Tutorial.BandWhatsInTheBox -> Event.Contents.helpTutorialBox
                Tutorial.ClipCharging,
                Tutorial.BandCharging -> Event.Contents.helpTutorialCharging
                Tutorial.ClipHelp,
                Tutorial.BandHelp -> Event.Contents.helpTutorialBand
                Tutorial.BandAddingBands -> Event.Contents.helpTutorialPairing
                Tutorial.Connections -> Event.Contents.helpTutorialConnections
                Tutorial.Intro -> Event.Contents.helpTutorialIntro
                Tutorial.Messaging -> Event.Contents.helpTutorialMessaging
                Tutorial.Alerts -> Event.Contents.helpTutorialAlerts
                else -> return
            }
        )
    }

    /**
     * Both callbacks belong to HelpAdapter.Listener and do nothing on this screen.
     */
    override fun onMyBandClick() {
        // intentionally blank
    }

    override fun onSettingsClick() {
        // intentionally blank
    }

    private companion object {

        const val SUBTUTORIAL_KEY = "subtutorial_key"
    }
}
