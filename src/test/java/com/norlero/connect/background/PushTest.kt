/*
 * Drives PushService with Firebase-style pushes in three tests. In the first, a monitor receives a
 * wearer's panic push, stores the pending alert, posts a notification and tells the server the
 * push arrived. In the second, each push type starts the sync it announces, or none, alongside a
 * status update. In the third, PushLocalNotifications picks the channel, tag and id for each type,
 * and its suppression rules are checked. The server side is read through TestServer.backend's call
 * log, and a mark taken before each step limits a check to the lines logged after it.
 */
package com.norlero.connect.background

import android.app.Notification
import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.push.PushLocalNotifications
import com.norlero.connect.features.push.PushNotification
import com.norlero.connect.features.push.PushNotificationType
import com.norlero.connect.features.push.PushNotificationType.*
import com.norlero.connect.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : KoinComponent {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the notification manager's current state rather than a copy
     * taken at construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Each handled push ends in a status update from the monitor, so a rise in this count shows
     * that a push was processed.
     */
    private fun statusUpdates() = serverLog().count { it.startsWith("connect.status_update by monitor") }

    @Test
    fun monitorInBackgroundSyncsWhatPushesAnnounceAndIsNotified() {
        val (band, wearerSecret, wearerId) = monitorOfAWearer()
        val own = Persistency.secretKey
        // The panic is sent under the wearer's secret. The monitor's own secret is put back before
        // the push, so the calls the push starts act as the monitor.
        Persistency.secretKey = wearerSecret
        Harrier.statusUpdateWearer(StatusUpdateType.Panic, bandId = band, enqueue = false).blockingGet()
        Persistency.secretKey = own

        // The push id 77 comes back in the receipt status update's notes, which is checked below.
        push("update_type" to 203, "id" to 77, "wearer_id" to wearerId, "title" to "Wendy", "body" to "Wendy needs help")
        // The repository can emit an empty value before the sync lands, so the wait skips values
        // until one holds an alert.
        val alert = first(get<AlertRepository>().getLatestPendingLocalAlert(wearerId)) { it.value != null }.value!!
        assertEquals(AlertType.Panic to wearerId, alert.type to alert.wearerId)
        // Alert notifications use the tag norlero_alert with the wearer id as their id, so each
        // wearer has one alert slot.
        val shown = notifications.getNotification("norlero_alert", wearerId.toInt())
        assertEquals("alert_channel" to "Wendy needs help", shown.channelId to shown.extras.getString(Notification.EXTRA_TEXT))
        // The server hears that the push arrived
        idleUntil { TestServer.backend.lastStatus(Persistency.profilePhone)?.get("alert")?.asInt == StatusUpdateType.NotificationReceived.value }
        // The receipt names the push it answers through its id, sent as a string.
        assertEquals("77", TestServer.backend.lastStatus(Persistency.profilePhone)!!["notes"].asString)
    }

    @Test
    fun pushTypesSyncWhatTheyAnnounce() {
        val wearerId = monitorOfAWearer().third
        // Keys are the call names that start the backend's log lines, and values are the sync each
        // call stands for. The call connect.log is the log upload.
        val syncs = mapOf("connect.get_connections" to "connections", "connect.get_last_alerts" to "alerts",
                "connect.get_chat_events" to "chat", "connect.log" to "logs")
        // Disabling or enabling another wearer's account refreshes the connections
        val connections = listOf(UpdateContactList, UpdateContactListNewConnection, UpdateContactListRejected,
                BandManualDisconnect, BandManualReconnect, RemoteKill, ReenableAccount)
        // Every type but UpdateChatNewMessage is expected to map to exactly one sync label, or to
        // null when the push should start only a status update.
        val expected = (PushNotificationType.values().toList() - UpdateChatNewMessage).associateWith {
            when (it) {
                in connections -> "connections"
                UpdateChat -> "chat"
                SendLogs -> "logs"
                else -> if (it.isAlert()) "alerts" else null
            }
        }
        // For each type, the loop takes a mark, pushes, and waits until a new status update has
        // come and, where a sync is expected, a sync line too. singleOrNull gives null when there
        // was no sync and also when there were two, so an extra sync fails the comparison.
        val actual = expected.mapValues { (type, sync) ->
            val mark = serverLog().size
            val updates = statusUpdates()
            push("update_type" to type.value, "id" to type.value, "wearer_id" to wearerId)
            // For example, "connect.get_connections by monitor …" is cut to
            // "connect.get_connections", which maps to "connections".
            idleUntil { statusUpdates() > updates && (sync == null || serverLog(mark).any { it.substringBefore(" ") in syncs }) }
            // The pause lets a second or unexpected sync land before the log is read.
            Thread.sleep(200)
            serverLog(mark).mapNotNull { syncs[it.substringBefore(" ")] }.singleOrNull()
        }
        assertEquals(expected, actual)
    }

    @Test
    fun notificationChannelAndIdPerType() {
        // Clears all notifications, posts one with push id 1 and, unless overridden, wearer 5 and
        // title "T". It then pairs each channel with the tag and id of the active notification; an
        // empty list means nothing was posted.
        fun posted(type: PushNotificationType, wearerId: Long? = 5, title: String? = "T"): List<Pair<String, Pair<String?, Int>>> {
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            PushLocalNotifications.post(app, PushNotification(1, type, wearerId, title, "B", false))
            return notifications.allNotifications.map { it.channelId }.zip(notifications.activeNotifications.map { it.tag to it.id })
        }
        // Low-battery and band-disconnect alerts depend on user settings, so they are tested apart
        // from the other alert types.
        val (userSet, alerts) = PushNotificationType.values().filter { it.isAlert() }.partition { it == UpdateAlertsLowBattery || it == UpdateAlertsBandDisconnected }
        for (alert in alerts) assertEquals(listOf("alert_channel" to ("norlero_alert" to 5)), posted(alert))
        // With no wearer id, the alert notification falls back to id -1.
        assertEquals(listOf("alert_channel" to ("norlero_alert" to -1)), posted(UpdateAlertsFall, wearerId = null))
        // Non-alert types all share the common channel, with no tag and the push id as the
        // notification id.
        for (common in PushNotificationType.values().filterNot { it.isAlert() }) assertEquals(listOf("common_channel" to (null to 1)), posted(common))

        // Posted only with a title, only when the user allows low-battery and disconnect alerts, only in the background
        assertEquals(emptyList<Any>(), posted(UpdateChat, title = null))
        // These stay silent until the two preferences below are turned on.
        for (type in userSet) assertEquals(emptyList<Any>(), posted(type))
        Persistency.notifyLowBattery = true
        Persistency.notifyBandDisconnect = true
        for (type in userSet) assertEquals(1, posted(type).size)
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_START puts the process in the foreground, where even a panic alert posts nothing.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(emptyList<Any>(), posted(UpdateAlertsPanic))
        // Puts the process back in the background, since ProcessLifecycleOwner is process-wide.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}
