/*
 * Creates the app's notification channels and holds the system NotificationManager used to post,
 * cancel and inspect notifications. init must run before anything else, because it sets the
 * lateinit manager that cancel, getSound and the Notification.notify extension read; using them
 * earlier throws. On Android 8.0 and later, init also registers the DFU library's channel.
 */
package com.norlero.connect.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build

import no.nordicsemi.android.dfu.DfuServiceInitiator

object Notifications {

    const val CHANNEL_COMMON = "common_channel"
    const val CHANNEL_ALERT = "alert_channel"
    const val CHANNEL_FOREGROUND_SERVICE = "fg_service_channel"

    const val ID_PUSH_COMMON = 1
    const val ID_PUSH_ALERT = 2

    internal lateinit var notificationManager: NotificationManager

    fun init(context: Context) {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        initNotificationChannels(context)
    }

    private fun initNotificationChannels(context: Context) {
        // Channels only exist from API 26, so older versions skip both these channels and the DFU
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val commonChannel =
            NotificationChannel(CHANNEL_COMMON, "Common channel", NotificationManager.IMPORTANCE_DEFAULT)
        val alertChannel =
            NotificationChannel(CHANNEL_ALERT, "Alert channel", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    enableVibration(true)
                    enableLights(true)
                }
        val foregroundServiceChannel =
            NotificationChannel(CHANNEL_FOREGROUND_SERVICE, "Foreground Service channel", NotificationManager.IMPORTANCE_MIN)
                .apply {
                    // A null sound keeps the minimal-importance service notification silent, and
                    // secret visibility hides it on the lock screen.
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                }

        val channels = listOf(commonChannel, alertChannel, foregroundServiceChannel)
        notificationManager.createNotificationChannels(channels)

        DfuServiceInitiator.createDfuNotificationChannel(context)
    }

    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    fun getSound(channelId: String): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        // Null for older versions, an unknown channel id, or a channel without sound.
        return notificationManager.getNotificationChannel(channelId)?.sound
    }
}

internal fun Notification.notify(id: Int, tag: String? = null) {
    // A notification is identified by its tag and id together, so posting again with the same pair
    // replaces it.
    Notifications.notificationManager.notify(tag, id, this)
}
