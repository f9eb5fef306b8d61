/*
 * Turns an incoming push into a system notification. post first cancels the wearer's alert on a
 * cleared-alerts push. It shows a notification only when title and body are present, the app is in
 * the background, and the user has not turned that type off. Alert types go to the alert channel
 * with a per-wearer id and the stored alert sound; all others go to the common channel, and
 * tapping any of them opens the injected main activity class.
 */
package com.norlero.connect.features.push

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NotificationCompat
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.data.R
import com.norlero.connect.device.Notifications
import com.norlero.connect.device.notify
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object PushLocalNotifications : KoinComponent {
    /**
     * Resolved lazily from Koin the first time a notification is built, so the binding must be
     * registered before then.
     */
    private val mainActivity: Class<Activity> by inject()

    fun post(context: Context, push: PushNotification) {
        if (push.notificationType == PushNotificationType.UpdateAlertsCleared)
            // A cleared-alerts push cancels the wearer's alert notification even when nothing new is
            // shown.
            Notifications.notificationManager.cancel("norlero_alert", push.wearerId?.toInt() ?: -1)

        if (shouldShowPush(push) && isUserEnabledNotification(push)) {
            // Alerts use the wearer id as notification id with tag "norlero_alert", so each wearer's
            // alert replaces only its own. A missing wearer id maps to -1. Other pushes share id
            // 1, so each replaces the last.
            val (channelId, notificationId, tag) = if (push.notificationType.isAlert())
                Triple(Notifications.CHANNEL_ALERT, push.wearerId?.toInt() ?: -1, "norlero_alert")
            else
                Triple(Notifications.CHANNEL_COMMON, Notifications.ID_PUSH_COMMON, null)

            val intent = Intent(context, mainActivity).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, updated in place; the intent carries no push data.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            NotificationCompat
                .Builder(context, channelId)
                .setContentText(push.body)
                .setContentTitle(push.title)
                .setSmallIcon(R.drawable.ic_norlero_notification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .apply {
                    // Only alert-channel notifications use the user's stored alert sound; common
                    // ones, or alerts with no stored sound, get full defaults.
                    val shouldSetSound = channelId == Notifications.CHANNEL_ALERT
                    val sound = if (shouldSetSound) Persistency.alertSound else null
                    var hasSound = false

                    if (sound != null) {
                        setSound(Uri.parse(sound))
                        hasSound = true
                    }
                    // With a custom sound, the defaults keep lights and vibration but leave out
                    // the default sound so it does not replace the chosen one.
                    if (hasSound) {
                        setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
                    } else {
                        setDefaults(Notification.DEFAULT_ALL)
                    }
                }
                .build()
                .also {
                    it.notify(notificationId, tag)
                }
        }
    }

    /**
     * A push missing its title or body, or any push arriving while the app is in the foreground,
     * posts nothing.
     */
    private fun shouldShowPush(push: PushNotification) = push.body != null && push.title != null && !AppState.isInForeground

    /**
     * Only low-battery and band-disconnected alerts have user switches; every other type counts as
     * enabled.
     */
    private fun isUserEnabledNotification(push: PushNotification): Boolean {
        var result = true
        when (push.notificationType) {
            PushNotificationType.UpdateAlertsLowBattery -> result = Persistency.notifyLowBattery
            PushNotificationType.UpdateAlertsBandDisconnected -> result = Persistency.notifyBandDisconnect
            else -> {
            }
        }
        return result
    }
}
