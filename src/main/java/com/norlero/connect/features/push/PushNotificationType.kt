/*
 * Maps numeric push codes to named kinds, grouped by hundreds per area.
 */
package com.norlero.connect.features.push

enum class PushNotificationType(val value: Int) {
    Generic(0),
    UpdateContactList(100),
    UpdateContactListNewConnection(101),
    UpdateContactListRejected(102),
    UpdateAlerts(200),
    UpdateAlertsBandDisconnected(201),
    UpdateAlertsLowBattery(202),
    UpdateAlertsPanic(203),
    UpdateAlertsFall(204),
    UpdateAlertsCleared(205),
    ClipSafeZone(206),
    ClipUnsafeZone(207),
    ClipTravellingSpeed(208),
    ClipStationary(209),
    UpdateChat(300),
    UpdateChatNewMessage(301),
    BandManualDisconnect(400),
    BandManualReconnect(401),
    BandReceivedLoveBuzz(402),
    SendLogs(501),
    RemoteKill(1001),
    ReenableAccount(1002);

    companion object {
        /**
         * Cached once, since values() builds a new array on each call.
         */
        private val values = values()

        /**
         * Linear scan over the cached array; an unknown code such as 500 returns null.
         */
        fun from(id: Int): PushNotificationType? =
            values.firstOrNull { it.value == id }
    }

    /**
     * Alerts are codes 200 through 209, so ClipSafeZone (206) counts as an alert and UpdateChat
     * (300) does not. Any new type numbered inside this range becomes an alert too.
     */
    fun isAlert() = value in UpdateAlerts.value..ClipStationary.value
}
