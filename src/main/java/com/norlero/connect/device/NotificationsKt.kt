@file:JvmName("NotificationsKt")

package com.norlero.connect.device

import android.app.Notification

/**
 * The tag and id together identify the notification for later updates or cancellation.
 */
internal fun Notification.notify(id: Int, tag: String? = null) {
    Notifications.notificationManager.notify(tag, id, this)
}
