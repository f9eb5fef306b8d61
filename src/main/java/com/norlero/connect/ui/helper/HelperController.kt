/*
 * Shows a diagnostic checklist for one wearer's band: four check rows (internet, Bluetooth, band
 * connectivity, battery), a result view, and dialogs that explain a failure or let the user try
 * alerts, buzz and chat. Every click source becomes an Rx stream subscribed through
 * subscribeWithView. Presenter state is paired with its previous emission, so render only touches
 * views whose values changed. The dialog and action handlers read the presenter's current state
 * value and do nothing when that value or its wearer is null.
 */
package com.norlero.connect.ui.helper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.common.util.scanWithPrevious
import com.norlero.connect.ui.base.BaseController
import com.norlero.connect.ui.base.rootRouter
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.chat.ChatController
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import timber.log.Timber

class HelperController(args: Bundle? = null) : BaseController(args) {

    companion object {
        const val WEARER_ID_KEY = "wearer_id"
    }

    /**
     * Read from the controller args; Bundle.getLong returns 0 when the key is absent.
     */
    private val wearerId = this.args.getLong(WEARER_ID_KEY)

    /**
     * Created on first use with the wearer id, so every handler and render share one presenter for
     * the controller's lifetime.
     */
    private val presenter by lazy { HelperPresenter(wearerId) }

    /**
     * Packs the id into a Bundle and delegates, so the id always comes from args, whichever
     * constructor was used.
     */
    constructor(wearerId: Long) : this(Bundle().apply { putLong(WEARER_ID_KEY, wearerId) })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.helper_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Back navigation pops this controller from its own router.
        containerView.findViewById<Toolbar>(R.id.helper_toolbar).setNavigationOnClickListener {
            router.popController(this)
        }

        containerView.findViewById<ImageView>(R.id.helper_toolbar_refresh)
                .clicks()
                .subscribeWithView { handleRefreshClick() }
        containerView.findViewById<TextView>(R.id.helper_fix_text)
                .clicks()
                .subscribeWithView { handleFixClick() }

        containerView.findViewById<LinearLayout>(R.id.try_alerts_layout)
                .clicks()
                .subscribeWithView { handleTryAlertsClick() }
        containerView.findViewById<LinearLayout>(R.id.try_buzz_layout)
                .clicks()
                .subscribeWithView { handleTryBuzzClick() }
        containerView.findViewById<LinearLayout>(R.id.try_chat_layout)
                .clicks()
                .subscribeWithView { handleTryChatClick() }

        // Each row click is tagged with its position: 0 internet, 1 Bluetooth, 2 connectivity, 3
        // battery. handleRowClick compares this index with the failing result to decide what to
        // show, so the order must stay the same.
        Observable.merge(listOf(
                containerView.findViewById<HelperRowView>(R.id.helper_internet_row).clicks().map { Pair(containerView.findViewById<HelperRowView>(R.id.helper_internet_row), 0) },
                containerView.findViewById<HelperRowView>(R.id.helper_bluetooth_row).clicks().map { Pair(containerView.findViewById<HelperRowView>(R.id.helper_bluetooth_row), 1) },
                containerView.findViewById<HelperRowView>(R.id.helper_connectivity_row).clicks().map { Pair(containerView.findViewById<HelperRowView>(R.id.helper_connectivity_row), 2) },
                containerView.findViewById<HelperRowView>(R.id.helper_battery_row).clicks().map { Pair(containerView.findViewById<HelperRowView>(R.id.helper_battery_row), 3) }
        ))
                .subscribeWithView { handleRowClick(it.first, it.second) }

        // Each emission is a pair of current and previous state. On the first emission the
        // previous state is null, so every comparison in render differs and all views are filled
        // once.
        presenter.state
                .scanWithPrevious()
                .subscribeWithView { render(it.first, it.second) }
    }

    override fun onDestroyView(view: View) {
        // Drops the navigation listener set in onViewCreated before the view goes away.
        containerView.findViewById<Toolbar>(R.id.helper_toolbar).setNavigationOnClickListener(null)
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        // The presenter is released with the controller itself, not with each view, because it is
        // created once per controller.
        presenter.destroy()
        super.onDestroy()
    }

    private fun render(state: HelperViewState, prevState: HelperViewState?) {
        // The title changes only when the wearer changes to a non-null value. It shows my_band for
        // the user's own band, otherwise wearers_wristband formatted with the wearer's name.
        if (state.wearer != prevState?.wearer && state.wearer != null) {
            containerView.findViewById<TextView>(R.id.helper_toolbar_text).text = if (!state.wearer.isMe) resources?.getString(R.string.wearers_wristband, state.wearer.name) else resources?.getString(R.string.my_band)
        }

        // Each row is reassigned only when its own flag differs from the previous state, so
        // unchanged rows are not redrawn.
        if (state.wearerHasInternet != prevState?.wearerHasInternet) {
            containerView.findViewById<HelperRowView>(R.id.helper_internet_row).state = state.wearerHasInternet
        }
        if (state.wearerHasBluetooth != prevState?.wearerHasBluetooth) {
            containerView.findViewById<HelperRowView>(R.id.helper_bluetooth_row).state = state.wearerHasBluetooth
        }
        if (state.wearerHasBandConnected != prevState?.wearerHasBandConnected) {
            containerView.findViewById<HelperRowView>(R.id.helper_connectivity_row).state = state.wearerHasBandConnected
        }
        if (state.wearerHasEnoughBattery != prevState?.wearerHasEnoughBattery) {
            containerView.findViewById<HelperRowView>(R.id.helper_battery_row).state = state.wearerHasEnoughBattery
        }

        if (state.result != prevState?.result) {
            containerView.findViewById<HelperResultView>(R.id.helper_result_view).state = state.result
        }
    }

    private fun handleRefreshClick() {
        presenter.refresh()
    }

    /**
     * Picks dialog text from the result and from whether the wearer is the user, using
     * name-formatted strings for other wearers. Results other than the four Fix values return
     * without a dialog.
     */
    private fun handleFixClick() {
        val activity = this.activity ?: return
        val state = presenter.state.value ?: return
        val wearer = state.wearer ?: return
        val content: String
        if (wearer.isMe) {
            content = when (state.result) {
                HelperResultState.FixInternet -> activity.getString(R.string.fix_your_internet_dialog_text)
                HelperResultState.FixBluetooth -> activity.getString(R.string.fix_your_bluetooth_dialog_text)
                HelperResultState.FixBandConnectivity -> activity.getString(R.string.fix_your_band_connectivity_dialog_text)
                HelperResultState.FixLowBattery -> activity.getString(R.string.fix_your_band_battery_dialog_text)
                else -> return
            }
        } else {
            content = when (state.result) {
                HelperResultState.FixInternet -> activity.getString(R.string.fix_internet_dialog_text, wearer.name)
                HelperResultState.FixBluetooth -> activity.getString(R.string.fix_bluetooth_dialog_text, wearer.name)
                HelperResultState.FixBandConnectivity -> activity.getString(R.string.fix_band_connectivity_dialog_text, wearer.name)
                HelperResultState.FixLowBattery -> activity.getString(R.string.fix_band_battery_dialog_text, wearer.name)
                else -> return
            }
        }

        // The dialog title reuses whatever text the fix label currently shows.
        val dialogBuilder = MaterialDialog.Builder(activity)
                .title(containerView.findViewById<TextView>(R.id.helper_fix_text).text)
                .content(content)
                .positiveText(android.R.string.ok)
        // Only another person's band gets the extra button to call them.
        if (!wearer.isMe) {
            dialogBuilder.negativeText(activity.getString(R.string.call_wearer, wearer.name))
            dialogBuilder.onNegative { _, _ -> handleCallWearerClick() }
        }
        dialogBuilder.show()
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call. An
     * empty phone number does nothing.
     */
    private fun handleCallWearerClick() {
        val state = presenter.state.value ?: return
        val wearer = state.wearer ?: return
        val phoneIntent = Intent(Intent.ACTION_DIAL)
        wearer.phoneNumber
                .takeIf { it.isNotEmpty() }
                ?.also {
            phoneIntent.data = Uri.parse("tel:$it")
            try {
                startActivity(phoneIntent)
            } catch (e: Exception) {
                // Failure to start the dialer, for example when no app handles the intent, is only
                // logged.
                Timber.w(e, "Couldn't call wearer with number $it")
            }
        }
    }

    /**
     * Clicks on a row already Checked, or made while the result is None or Success, are ignored.
     */
    private fun handleRowClick(row: HelperRowView, position: Int) {
        val state = presenter.state.value ?: return
        if (row.state == HelperCheckboxState.Checked) return
        if (state.result != HelperResultState.None && state.result != HelperResultState.Success) {
            // The failing row's position is the result's ordinal minus one
            val errorPosition = state.result.ordinal - 1
            // Example: a result whose ordinal is 2 gives errorPosition 1, the Bluetooth row.
            // Clicking that row opens the fix dialog. Clicking connectivity (2) or battery (3)
            // explains that the earlier check must pass first. Clicking internet (0) does nothing.
            if (errorPosition == position) {
                handleFixClick()
            } else if (errorPosition < position) {
                // Maps the failing result to the label of the check that must be resolved before
                // later rows matter.
                val error = when (state.result) {
                    HelperResultState.FixInternet -> R.string.app_connected_internet
                    HelperResultState.FixBluetooth -> R.string.phone_bluetooth_enabled
                    HelperResultState.FixBandConnectivity -> R.string.app_connected_to_wristband
                    HelperResultState.FixLowBattery -> R.string.wristband_sufficiently_charged
                    else -> return
                }
                showPreviousErrorsDialog(row, error)
            }
        }
    }

    /**
     * Information only; there is no action button.
     */
    private fun handleTryAlertsClick() {
        val activity = this.activity ?: return
        MaterialDialog.Builder(activity)
                .title(R.string.try_alerts)
                .content(R.string.try_alerts_content)
                .positiveText(android.R.string.ok)
                .show()
    }

    private fun handleTryBuzzClick() {
        val activity = this.activity ?: return
        val state = presenter.state.value ?: return
        val wearer = state.wearer ?: return
        // Own band uses the plain text; another wearer's uses their name.
        val content = if (wearer.isMe) activity.getString(R.string.try_buzz_me_content) else activity.getString(R.string.try_buzz_content, wearer.name)
        MaterialDialog.Builder(activity)
                .title(R.string.try_buzz)
                .content(content)
                .positiveText(android.R.string.ok)
                .negativeText(R.string.send_buzz_dialog)
                .onNegative { _, _ -> handleSendBuzzClick() }
                .show()
    }

    private fun handleTryChatClick() {
        val activity = this.activity ?: return
        MaterialDialog.Builder(activity)
                .title(R.string.try_messaging)
                .content(R.string.try_chat_content)
                .positiveText(android.R.string.ok)
                .negativeText(R.string.open_messaging)
                .onNegative { _, _ -> handleOpenChatClick() }
                .show()
    }

    private fun handleSendBuzzClick() {
        presenter.buzzBand()
    }

    private fun handleOpenChatClick() {
        val state = presenter.state.value ?: return
        val wearer = state.wearer ?: return
        // The chat is pushed on rootRouter rather than this controller's router, keyed by the
        // wearer's userId.
        rootRouter.pushController(ChatController(wearer.userId)
                .withHorizontalTransaction())
    }

    /**
     * The title comes from the clicked row's label, and the content names the earlier check that
     * is still failing.
     */
    private fun showPreviousErrorsDialog(row: HelperRowView, error: Int) {
        val activity = this.activity ?: return
        val errorString = activity.getString(error)
        MaterialDialog.Builder(activity)
                .title(row.textView.text)
                .content(activity.getString(R.string.helper_resolve_previous_errors_dialog, errorString))
                .positiveText(android.R.string.ok)
                .show()

    }
}
