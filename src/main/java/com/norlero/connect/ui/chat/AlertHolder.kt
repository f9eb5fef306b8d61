/*
 * Fills a chat list row for an alert event with the alert text, a background that sets cleared
 * alerts apart from pending ones, and the event's date and hour. bind calls getMessage, which
 * dispatches on the alert subtype. A pending alert gets a per-type sentence naming either the
 * wearer or the current user. A cleared alert gets a sentence naming who cleared it, the wearer
 * and the alert type, followed by when the alert was created, as worded by formatAlertDate.
 */
package com.norlero.connect.ui.chat

import android.view.View
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.connections.model.WearerType
import com.norlero.connect.features.connections.util.ConnectionNames
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.ui.base.BaseViewHolder
import com.norlero.connect.util.formatter
import com.norlero.connect.util.isInPast7Days
import com.norlero.connect.util.isToday
import com.norlero.connect.util.isYesterday
import com.norlero.connect.widget.OpenSansTextView
import com.norlero.connect.widget.SFProTextView
import java.util.Date

class AlertHolder(view: View) : BaseViewHolder(view) {

    /**
     * Cached from the row view and used for every string lookup and for the date formatter.
     */
    private val context = itemView.context

    fun bind(event: ChatEvent.Alert, wearer: Wearer?) {
        containerView.findViewById<OpenSansTextView>(R.id.chat_alert_txt).text = getMessage(event, wearer)
        // Only ClearedAlert gets the cleared background; every other Alert subtype, PendingAlert
        // included, gets the plain one.
        val backgroundResId = if (event is ChatEvent.ClearedAlert) {
            R.drawable.background_chat_alert_cleared
        } else {
            R.drawable.background_chat_alert
        }
        containerView.findViewById<OpenSansTextView>(R.id.chat_alert_txt).setBackgroundResource(backgroundResId)
        containerView.findViewById<SFProTextView>(R.id.chat_alert_date).text =
                event.date.formatter(context).withDate().withHour().format()
    }

    private fun getMessage(alert: ChatEvent.Alert, wearer: Wearer?): String {
        // Any Alert subtype other than PendingAlert or ClearedAlert throws here, so bind fails
        // before any view is updated.
        return when (alert) {
            is ChatEvent.PendingAlert -> generatePendingAlertMessage(alert, wearer)
            is ChatEvent.ClearedAlert -> generateClearedAlertMessage(alert, wearer)
            else -> throw IllegalStateException("Unknown alert type")
        }
    }

    private fun generatePendingAlertMessage(alert: ChatEvent.PendingAlert, wearer: Wearer?): String = with(context) {
        // A wearer id of 0 means the alert was sent by the current wearer
        val wearerName = if (alert.wearerId == 0L) {
            null
        } else {
            // A nonzero id with no known connection name yields an empty string rather than null.
            // For example, wearerId 42 with no entry still picks the named variant, alert_panic
            // rather than alert_panic_self, with a blank name.
            ConnectionNames.byId(alert.wearerId)?.capitalize() ?: ""
        }
        when (alert.type) {
            AlertType.Panic -> if (wearerName == null) {
                getString(R.string.alert_panic_self)
            } else {
                getString(R.string.alert_panic, wearerName)
            }
            AlertType.Fall -> if (wearerName == null) {
                getString(R.string.alert_fall_self)
            } else {
                getString(R.string.alert_fall, wearerName)
            }
            AlertType.OutOfRange -> if (wearerName == null) {
                getString(R.string.alert_disconnected_self)
            } else {
                getString(R.string.alert_disconnected, wearerName)
            }
            AlertType.LowBattery -> {
                // The clip wording is used only when the wearer is known and is a clip; a null
                // wearer gets the norlero strings.
                if (wearer?.wearerType == WearerType.Clip) {
                    if (wearerName == null) {
                        getString(R.string.alert_clip_low_battery_self)
                    } else {
                        getString(R.string.alert_clip_low_battery, wearerName)
                    }
                } else {
                    if (wearerName == null) {
                        getString(R.string.alert_norlero_low_battery_self)
                    } else {
                        getString(R.string.alert_norlero_low_battery, wearerName)
                    }
                }
            }
            // These four zone and movement types have no self variant, so wearerName is passed as
            // it stands, including when the id is 0.
            AlertType.LeftSafeZone -> getString(R.string.alert_clip_left_safe_zone, wearerName)
            AlertType.EnteredUnsafeZone -> getString(R.string.alert_clip_entered_unsafe_zone, wearerName)
            AlertType.ChangedTravellingSpeed -> getString(R.string.alert_clip_changed_travelling_speed, wearerName)
            AlertType.ClipStationary -> getString(R.string.alert_clip_stationary, wearerName)
        }
    }

    private fun generateClearedAlertMessage(alert: ChatEvent.ClearedAlert, wearer: Wearer?): String {
        // A match with the stored profile phone means the current user cleared the alert.
        // Otherwise the locally known connection name for that phone is preferred over the name
        // carried by the alert.
        val name = if (alert.clearedByPhone == Persistency.profilePhone) {
            context.getString(R.string.you)
        } else {
            ConnectionNames.byPhone(alert.clearedByPhone) ?: alert.clearedByName
        }
        // Maps each alert type to the label placed in the cleared sentence; OutOfRange and
        // ClipStationary use band-worded labels.
        val alertTypeRes = when (alert.type) {
            AlertType.Panic -> R.string.chat_panic_alert
            AlertType.Fall -> R.string.chat_fall_alert
            AlertType.OutOfRange -> R.string.chat_band_disconnection_alert
            AlertType.LowBattery -> R.string.chat_low_battery_alert
            AlertType.LeftSafeZone -> R.string.chat_left_safe_zone_alert
            AlertType.EnteredUnsafeZone -> R.string.chat_entered_unsafe_zone_alert
            AlertType.ChangedTravellingSpeed -> R.string.chat_changed_travelling_speed_alert
            AlertType.ClipStationary -> R.string.chat_band_stationary_alert
        }
        val alertType = context.getString(alertTypeRes)
        // The arguments fill the format in order: who cleared it, the wearer's name, then the
        // alert label.
        var message = context.getString(R.string.chat_alert_cleared_message, name, wearer?.name, alertType)
        val alertDate = alert.createdDate
        // Appends, after a space, a phrase for when the alert was created. The today and yesterday
        // phrases are paired with the time-only output that formatAlertDate gives for those days,
        // and older alerts get its fuller form.
        message += " ${when {
            alertDate.isToday() -> context.getString(R.string.chat_alert_happened_today, formatAlertDate(alert.createdDate))
            alertDate.isYesterday() -> context.getString(R.string.chat_alert_happened_yesterday, formatAlertDate(alert.createdDate))
            else -> context.getString(R.string.chat_alert_happened_on, formatAlertDate(alert.createdDate))
        }}"
        return message
    }

    /**
     * Chooses how much of the date to show: the hour only for today or yesterday, date and hour
     * within the past 7 days, and date, hour and absoluteDate for anything older. The result is
     * then taken from format() on that same formatter.
     */
    private fun formatAlertDate(date: Date): String {
        return with(date.formatter(context)) {
            when {
                date.isToday() -> withHour()
                date.isYesterday() -> withHour()
                date.isInPast7Days() -> withDate().withHour()
                else -> withDate().withHour().absoluteDate()
            }
            format()
        }
    }
}
