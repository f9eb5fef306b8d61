/*
 * Turns incoming Firebase data messages into a PushNotification and dispatches on its type.
 * Depending on the type, it resyncs the connection, alert or chat repositories, buzzes the paired
 * band, flips the stored account-disabled flag or uploads logs. Each message that parses is then
 * passed to PushLocalNotifications.post and acknowledged to the server. Messages that do not parse
 * are only logged.
 */
package com.norlero.connect.features.push

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.connections.ConnectionRepository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class PushService : FirebaseMessagingService(), KoinComponent {

    /**
     * Koin's inject() resolves these lazily, so a dependency is looked up only when a branch first
     * uses it.
     */
    private val connectionRepository: ConnectionRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val bandManager:BandManager by inject()
    private val alertRepository: AlertRepository by inject()

    override fun onMessageReceived(message: RemoteMessage) {
        // Handle data payload of FCM messages.
        val pushNotification = message.toPushNotification()
        // A null result means update_type was missing, non-numeric or not known to
        // PushNotificationType.from, and returning here also skips the local post and the server
        // acknowledgement.
        if (pushNotification == null) {
            Timber.w("Unparseable push notification: " + message.data)
            return
        }

        Timber.d("Message data: " + message.data)
        when (pushNotification.notificationType) {
            PushNotificationType.UpdateContactList,
            PushNotificationType.UpdateContactListNewConnection,
            PushNotificationType.UpdateContactListRejected -> {
                connectionRepository.syncConnections()
            }
            PushNotificationType.UpdateAlerts,
            PushNotificationType.UpdateAlertsLowBattery,
            PushNotificationType.UpdateAlertsFall,
            PushNotificationType.UpdateAlertsBandDisconnected,
            PushNotificationType.UpdateAlertsPanic,
            PushNotificationType.UpdateAlertsCleared,
            PushNotificationType.ClipSafeZone,
            PushNotificationType.ClipUnsafeZone,
            PushNotificationType.ClipTravellingSpeed,
            PushNotificationType.ClipStationary -> {
                // Without a wearer id no alert sync runs, but the message is still posted and
                // acknowledged.
                pushNotification.wearerId?.let { alertRepository.syncAlertsAsync(it) }
            }
            PushNotificationType.UpdateChat -> {
                pushNotification.wearerId?.let { chatRepository.syncLatestEventsAsync(it) }
            }
            PushNotificationType.BandReceivedLoveBuzz -> {
                // Only the Wearer buzzes the band and syncs
                if (Persistency.isWearerProfile) {
                    // If no band is paired, the safe call skips the buzz, but the chat sync still
                    // runs.
                    bandManager.pairedBand?.buzzBlink()
                    chatRepository.syncLatestEventsAsync(0)
                }
            }
            PushNotificationType.RemoteKill -> {
                // Only a kill aimed at the stored wearer disables the account. For example, a push
                // for wearer 5 while 7 is stored, or one with no wearer id, only resyncs
                // connections.
                if (pushNotification.wearerId == null || pushNotification.wearerId != Persistency.wearerId) {
                    connectionRepository.syncConnections()
                } else {
                    Persistency.isAccountDisabled = true
                }
            }
            PushNotificationType.ReenableAccount -> {
                if (pushNotification.wearerId == null || pushNotification.wearerId != Persistency.wearerId) {
                    connectionRepository.syncConnections()
                } else {
                    Persistency.isAccountDisabled = false
                }
            }
            PushNotificationType.BandManualDisconnect,
            PushNotificationType.BandManualReconnect -> {
                connectionRepository.syncConnections()
            }
            PushNotificationType.SendLogs -> {
                val phone = Persistency.profilePhone
                val bandSerial = Persistency.bandSerial
                // ignoreElement drops the result and onErrorComplete swallows failures, so a
                // failed upload never surfaces from this handler.
                Harrier.sendLogs(phone, bandSerial).ignoreElement().onErrorComplete().subscribe()
            }
            else -> {
                // Other notification types need no handling here
            }
        }



        // This runs for every parsed type, including those the when left unhandled. The
        // acknowledgement below sends the id as text, so a missing id is sent as "null".
        PushLocalNotifications.post(this, pushNotification)

        // Let the server know we received this notification
        Harrier.statusUpdate(StatusUpdateType.NotificationReceived, notes = pushNotification.id.toString())
            .ignoreElement().onErrorComplete().subscribe()
    }

    private fun RemoteMessage.toPushNotification(): PushNotification? {
        // A missing or non-numeric update_type falls back to 0, which then goes through
        // PushNotificationType.from like any other code.
        val notificationTypeInt = data["update_type"]?.toIntOrNull() ?: 0
        val id = data["id"]?.toLongOrNull()
        val wearerId = data["wearer_id"]?.toLongOrNull()
        val title = data["title"]
        val body = data["body"]
        // Only the string "1" marks a message silent, while "0", "true" or an absent key all give
        // false.
        val isSilent = data["is_silent"]?.toIntOrNull()

        return PushNotificationType.from(notificationTypeInt)?.let {
            PushNotification(
                id,
                it,
                wearerId,
                title,
                body,
                isSilent == 1
            )
        }
    }


}
