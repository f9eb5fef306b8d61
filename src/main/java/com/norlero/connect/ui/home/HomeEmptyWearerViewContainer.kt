/*
 * Renders the home page for a wearer without usable band data. It picks the message text and which
 * buttons to show from the wearer's flags: own profile or connection, suspended, empty, paired.
 * render stores the WearerInfo, and the click handlers set up in init read it later, so contact
 * taps do nothing before the first render. Contact actions leave through controller as dial or
 * send intents, or through a bottom sheet whose choice comes back via the BottomSheetListener
 * callbacks.
 */
package com.norlero.connect.ui.home

import android.content.Intent
import android.net.Uri
import android.support.constraint.Group
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.ui.MainController
import com.norlero.connect.util.setGone
import com.norlero.connect.util.setInvisible
import com.norlero.connect.util.setVisible
import com.norlero.connect.widget.SFProTextView
import com.norlero.connect.widget.ViewPagerAdapter
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import kotlinx.android.extensions.LayoutContainer

class HomeEmptyWearerViewContainer(override val view: View,
                                   private val controller: HomeController) : ViewPagerAdapter.ViewContainer,
                                                                              LayoutContainer,
                                                                              BottomSheetListener {
    /**
     * Last rendered info; it stays null until render runs, and the contact_us handler ignores taps
     * while it is null.
     */
    private var info: WearerInfo? = null

    override val containerView: View?
        get() = view

    init {
        // An unpaired wearer gets its own number dialed directly; a paired one gets the call/mail
        // sheet instead.
        view.findViewById<SFProTextView>(R.id.contact_us).setOnClickListener {
            info
                ?.let {
                    if (!it.wearer.hasPairedBand)
                        callWearerPhone(it)
                    else
                        openContactActionSheet()
                }
        }
        view.findViewById<ImageView>(R.id.connect_now_button).setOnClickListener {
            // The connect button leads to band pairing when Persistency.isWearerProfile is set and
            // to the connections list otherwise; both silently do nothing unless parentController
            // is a MainController.
            if(Persistency.isWearerProfile)
                openBandScan()
            else
                openContactList()
        }
    }

    /**
     * Stores info before rendering so the click handlers act on the same wearer now on screen.
     */
    fun render(info: WearerInfo) {
        this.info = info
        if (info.wearer.isMe)
            renderMyWearer(info)
        else
            renderConnectionWearer(info)
    }

    /**
     * Branches are checked in order: suspension wins over empty, and empty wins over unpaired, so
     * a suspended unpaired wearer shows the expired text with contact visible. A paired, active
     * own wearer matches no branch, and the views keep whatever an earlier render set.
     */
    private fun renderMyWearer(info: WearerInfo) {
        if (info.wearer.isAccountSuspended) {
            view.findViewById<Group>(R.id.connect_now_group).setGone()
            view.findViewById<SFProTextView>(R.id.contact_us).setVisible()
            view.findViewById<SFProTextView>(R.id.empty_text).text = view.context.getString(R.string.your_norlero_account_expired)
        } else if (info.wearer === Wearer.empty) {
            view.findViewById<Group>(R.id.connect_now_group).setVisible()
            view.findViewById<SFProTextView>(R.id.contact_us).setInvisible()
            view.findViewById<SFProTextView>(R.id.empty_text).text = view.context.getString(R.string.you_are_not_connected_to_any_wearer)
        } else if (!info.wearer.hasPairedBand) {
            view.findViewById<Group>(R.id.connect_now_group).setVisible()
            view.findViewById<SFProTextView>(R.id.contact_us).setInvisible()
            view.findViewById<SFProTextView>(R.id.empty_text).text = view.context.getString(R.string.you_are_not_connected_to_a_band)
        }
    }

    /**
     * The connect group is always hidden for connections. Pending acceptance is checked first, so
     * a pending wearer never shows the contact button even if suspended.
     */
    private fun renderConnectionWearer(info: WearerInfo) {
        view.findViewById<Group>(R.id.connect_now_group).setGone()
        if (!info.wearer.isConnectionAccepted) {
            view.findViewById<SFProTextView>(R.id.contact_us).setInvisible()
            view.findViewById<SFProTextView>(R.id.empty_text).text = view.context.getString(R.string.waiting_for_connection_accepted,
                                                          info.wearer.name)
        } else if (info.wearer.isAccountSuspended) {
            view.findViewById<SFProTextView>(R.id.contact_us).setVisible()
            view.findViewById<SFProTextView>(R.id.empty_text).text = view.context.getString(R.string.norlero_account_expired,
                                                          info.wearer.name)
        } else if (!info.wearer.hasPairedBand) {
            view.findViewById<SFProTextView>(R.id.contact_us).setVisible()
            // Only this branch sets the contact label, so later renders in other branches keep
            // this wearer-named text.
            view.findViewById<SFProTextView>(R.id.contact_us).text = view.context.getString(R.string.call_norlero,
                                                          info.wearer.name)
            view.findViewById<SFProTextView>(R.id.empty_text).text = view.context.getString(R.string.norlero_account_not_paired,
                                                          info.wearer.name)
        }
    }

    /**
     * Builds a send intent with a subject and recipient array and starts it through controller
     * with request code 5.
     */
    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/email"
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support email")
        intent.putExtra(Intent.EXTRA_EMAIL,
                        arrayOf("support@company.example", ""))
        controller.startActivityForResult(intent, 5)
    }

    private fun callNorlero() {
        // ACTION_DIAL only prefills the dialer with the fixed number; the user still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + "0000 0000000")
        controller.startActivity(intent)
    }

    private fun callWearerPhone(info: WearerInfo) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:${info.wearer.phoneNumber}")
        controller.startActivity(intent)
    }

    private fun openBandScan() {
        (controller.parentController as? MainController)?.openOnboardingPairing()
    }

    private fun openContactList() {
        (controller.parentController as? MainController)?.openConnections()
    }

    /**
     * The sheet reports taps back to this container through the listener callbacks below.
     */
    private fun openContactActionSheet() {
        BottomSheet.Builder(view.context)
            .setSheet(R.menu.contact_us_menu)
            .setTitle(R.string.contact_us)
            .setListener(this)
            .show()
    }

    override fun onSheetDismissed(sheet: BottomSheet, reason: Int) = Unit

    override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem?) {
        // A null item or any other id matches no branch and is ignored.
        when (item?.itemId) {
            R.id.call -> callNorlero()
            R.id.mail -> sendEmail()
        }
    }

    override fun onSheetShown(sheet: BottomSheet) = Unit
}
