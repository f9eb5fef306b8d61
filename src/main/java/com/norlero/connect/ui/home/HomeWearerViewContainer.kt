/*
 * Binds one wearer's state to a home pager page. `render` stores the given Wearer as the current
 * one, then updates the name, band status, battery, alert panel and which action buttons are
 * shown. The click handlers set in init read that stored wearer, so they do nothing until `render`
 * has run at least once. Actions go back through the HomeController: buzzing, clearing alerts,
 * starting a dial activity, and pushing chat, map or helper screens on the root router. Profile
 * and alert rendering compare against the previous wearer so that unchanged views are not
 * rewritten.
 */
package com.norlero.connect.ui.home

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.view.isVisible
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.connections.model.WearerType
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.ui.base.rootRouter
import com.norlero.connect.ui.base.withHorizontalTransaction
import com.norlero.connect.ui.chat.ChatController
import com.norlero.connect.ui.helper.HelperController
import com.norlero.connect.ui.map.MapController
import com.norlero.connect.util.dpToPx
import com.norlero.connect.util.setInvisible
import com.norlero.connect.util.setVisible
import com.norlero.connect.widget.ViewPagerAdapter
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.view_home_wearer.*
import org.koin.standalone.KoinComponent

class HomeWearerViewContainer(override val view: View, private val controller: HomeController) : ViewPagerAdapter.ViewContainer,
        LayoutContainer, KoinComponent {

    /**
     * Returning `view` lets the synthetic lookups such as `buzz_button` find their views inside
     * this page's layout.
     */
    override val containerView: View?
        get() = view

    /**
     * One lazily loaded icon serves both the online and offline status. Its bounds are set to a
     * 24dp square because `setCompoundDrawables` draws a drawable at its own bounds.
     */
    private val bandStatusDrawable by lazy {
        val d = view.context.getDrawable(R.drawable.ic_adding_bands)
        val size = 24.dpToPx
        d.setBounds(0, 0, size, size)
        d
    }

    /**
     * Null until the first `render`. Every handler checks it with `let`, so early taps are
     * ignored.
     */
    private var wearer: Wearer? = null

    init {
        buzz_button.setOnClickListener { handleBuzzButton() }
        chat_button.setOnClickListener { handleChatButton() }
        nav_button.setOnClickListener { handleNavButton() }
        call_button.setOnClickListener { handleCallButton() }
        alert_button.setOnClickListener { handleAlertButton() }
        home_txt_status.setOnClickListener { handleStatusButton() }
    }

    fun render(wearer: Wearer) {
        val oldWearer = this.wearer
        // The new wearer is stored before anything is drawn, so handlers fired afterwards act on
        // the latest data.
        this.wearer = wearer

        renderProfile(wearer = wearer, oldWearer = oldWearer)
        renderAlert(wearer = wearer, oldWearer = oldWearer)

        val alert = wearer.alert
        // The call button depends on the wearer type. A Band shows it unless the wearer is the
        // user. A Clip shows it only while a Fall or Panic alert exists, whatever the alert's
        // state.
        when (wearer.wearerType) {
            WearerType.Band -> {
                home_txt_status.setVisible()
                call_button.isVisible = !wearer.isMe
            }
            WearerType.Clip -> {
                home_txt_status.setInvisible()
                call_button.isVisible = alert?.type == AlertType.Fall || alert?.type == AlertType.Panic
            }
        }
        chat_message_indicator.isVisible = wearer.unreadMessages
        // The nav button appears only for another wearer with a pending alert that is not
        // LowBattery or OutOfRange. For example, a pending Fall on someone else shows it, while
        // the user's own Fall hides it.
        nav_button.isVisible = !wearer.isMe && alert != null && alert.isPending && alert.type != AlertType.LowBattery && alert.type != AlertType.OutOfRange
    }

    private fun renderProfile(wearer: Wearer, oldWearer: Wearer?) {
        // The name text is rewritten only when the name or the `isMe` flag changed. The user's own
        // page shows the "me" string instead of the name.
        if (wearer.name != oldWearer?.name || wearer.isMe != oldWearer.isMe) {
            home_txt_name.text = if (wearer.isMe) view.context.getString(R.string.me) else wearer.name
        }

        val bandOnline = wearer.bandOnline
        // The status pill is refreshed on the first render, or when the online flag flips.
        if (oldWearer == null || bandOnline != oldWearer.bandOnline) {
            if (wearer.bandOnline) {
                home_txt_status.setText(R.string.band_online)
                home_txt_status.setBackgroundResource(R.drawable.background_home_status_connected)
                home_txt_status.setCompoundDrawables(bandStatusDrawable, null, null, null)
            } else {
                home_txt_status.setText(R.string.band_offline)
                home_txt_status.setBackgroundResource(R.drawable.background_home_status_disconnected)
                home_txt_status.setCompoundDrawables(bandStatusDrawable, null, null, null)
            }
        }

        val bandBattery = wearer.bandBattery
        // The battery text and icon are recomputed when the level, the online flag or the charging
        // flag changes.
        if (oldWearer == null || bandBattery != oldWearer.bandBattery || wearer.bandOnline != oldWearer.bandOnline
                || wearer.bandCharging != oldWearer.bandCharging) {
            val battery = wearer.bandBattery

            // A battery level of -1 means the level is unknown
            home_txt_charge.text = if (wearer.bandOnline && battery != -1) {
                // While charging below 100 the charging string is used. At 100, or when not
                // charging, the plain percentage is shown, e.g. "100%".
                if (wearer.bandCharging && battery < 100) {
                    view.context.getString(R.string.charging_level, battery)
                } else {
                    "$battery%"
                }
            } else {
                ""
            }

            // Icon thresholds: 0–11 gives state_0, 12–33 state_1, 34–89 state_2 and 90 or more
            // state_3, so 50 maps to state_2. When the band is offline or the level is unknown,
            // the id is null and the icon is removed.
            val batteryDrawableId = if (wearer.bandOnline && battery != -1) {
                if (battery < 12) {
                    R.drawable.battery_state_0
                } else if (battery < 34) {
                    R.drawable.battery_state_1
                } else if (battery < 90) {
                    R.drawable.battery_state_2
                } else {
                    R.drawable.battery_state_3
                }
            } else {
                null
            }

            val batteryDrawable = if (batteryDrawableId != null) {
                view.context.getDrawable(batteryDrawableId).apply {
                    // The bounds are 24dp wide and 14dp tall, shifted 1dp down. They are required
                    // because `setCompoundDrawables` uses them as given.
                    setBounds(0, 1.dpToPx, 24.dpToPx, 15.dpToPx)
                }
            } else {
                null
            }

            home_txt_charge.setCompoundDrawables(null, null, batteryDrawable, null)
        }
    }

    private fun renderAlert(wearer: Wearer, oldWearer: Wearer?) {
        val alert = wearer.alert
        // The face and the alert panel are toggled on every render, even when the alert content
        // itself is left untouched.
        norlero_face.isVisible = alert == null
        alert_layout.isVisible = alert != null

        // The panel content is rebuilt only when the alert differs or the userId changed. The
        // userId check covers this page being given a different wearer whose alert compares equal.
        if (alert != null && (alert != oldWearer?.alert || wearer.userId != oldWearer?.userId)) {
            // The serious face is used for low battery or any non-pending alert. The sad face is
            // used for other pending alerts.
            alert_norlero_face.setImageResource(if (alert.type == AlertType.LowBattery || !alert.isPending) R.drawable.ic_norlero_serious else R.drawable.ic_norlero_sad)

            val context = view.context
            // Pending alerts pick a message by type. The four band-style types have a separate
            // wording for the user's own alert, while the clip zone and motion types always name
            // the wearer.
            alert_message.text = when (alert.state) {
                AlertState.pending -> {
                    when (alert.type) {
                        AlertType.LowBattery -> if (wearer.isMe) context.getString(R.string.alert_norlero_low_battery_self) else context.getString(R.string.alert_norlero_low_battery, wearer.name)
                        AlertType.OutOfRange -> if (wearer.isMe) context.getString(R.string.alert_disconnected_self) else context.getString(R.string.alert_disconnected, wearer.name)
                        AlertType.Fall -> if (wearer.isMe) context.getString(R.string.alert_fall_self) else context.getString(R.string.alert_fall, wearer.name)
                        AlertType.Panic -> if (wearer.isMe) context.getString(R.string.alert_panic_self) else context.getString(R.string.alert_panic, wearer.name)
                        AlertType.LeftSafeZone -> context.getString(R.string.alert_clip_left_safe_zone, wearer.name)
                        AlertType.EnteredUnsafeZone -> context.getString(R.string.alert_clip_entered_unsafe_zone, wearer.name)
                        AlertType.ChangedTravellingSpeed -> context.getString(R.string.alert_clip_changed_travelling_speed, wearer.name)
                        AlertType.ClipStationary -> context.getString(R.string.alert_clip_stationary, wearer.name)
                    }
                }

                else -> {
                    // A non-pending alert is either cancelled by the wearer or cleared by someone.
                    // A missing `clearedByName` becomes an empty string in the message.
                    if (alert.state == AlertState.cancelled) {
                        context.getString(R.string.alert_cancelled_by_wearer, wearer.name)
                    } else {
                        if (wearer.isMe) {
                            context.getString(R.string.alert_cleared_by_monitor, alert.clearedByName ?: "")
                        } else {
                            context.getString(R.string.alert_cleared_by_others, alert.clearedByName ?: "", wearer.name)
                        }
                    }
                }
            }

            // The label is OK once the alert is no longer pending. A pending alert shows cancel on
            // the user's own page and resolved on a monitor's page.
            alert_button.setText(when {
                alert.state != AlertState.pending -> android.R.string.ok
                wearer.isMe -> R.string.alert_cancel
                else -> R.string.alert_resolved
            })
        }
    }

    /**
     * The buzz handler logs the tap, asks the controller to buzz the band, then shakes the button
     * as feedback.
     */
    private fun handleBuzzButton() {
        wearer?.let {
            Analytics.logEvent(Event.CTAs.homeSendBuzz)
            controller.buzzBand(it)

            val anim = AnimationUtils.loadAnimation(view.context, R.anim.shake)
            buzz_button.startAnimation(anim)
        }
    }

    private fun handleChatButton() {
        wearer?.let { controller.rootRouter.pushController(ChatController(wearerId = it.userId).withHorizontalTransaction()) }
    }

    private fun handleNavButton() {
        wearer?.let {
            // The nav handler ignores the user's own wearer, even though `render` already hides
            // the button in that case.
            if (!it.isMe) {
                controller.rootRouter.pushController(MapController(wearerId = it.userId).withHorizontalTransaction())
            }
        }
    }

    private fun handleCallButton() {
        wearer?.let {
            Analytics.logEvent(Event.CTAs.homeCall)
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${it.phoneNumber}"))
            controller.startActivity(intent)
        }
    }

    private fun handleAlertButton() {
        wearer?.let {
            val alert = it.alert
            if (alert != null) {
                // The user's own alert, or any alert that is no longer pending, is sent straight
                // to the controller.
                if (it.isMe || !alert.isPending) {
                    controller.cancelOrClearAlert(it)
                } else {
                    // Monitors confirm before clearing a pending alert
                    val messageId = if (it.wearerType == WearerType.Clip) {
                        R.string.home_confirm_clear_alert_body_clip
                    } else {
                        R.string.home_confirm_clear_alert_body_band
                    }
                    // The dialog title names the wearer. On confirmation it clears the alert for
                    // the wearer captured at tap time, not for whatever `render` stores later.
                    MaterialDialog.Builder(view.context)
                            .title(view.context.getString(R.string.home_confirm_clear_alert_title, it.name))
                            .content(messageId)
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.cancel)
                            .onPositive { _, _ -> controller.cancelOrClearAlert(it) }
                            .show()
                }
            }
        }
    }

    private fun handleStatusButton() {
        // Tapping the status pill opens the helper screen for this wearer.
        wearer?.let { controller.rootRouter.pushController(HelperController(wearerId = it.userId).withHorizontalTransaction()) }
    }

}
