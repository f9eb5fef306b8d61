/*
 * Holds one parsed push; post reads its type, wearer id, title and body.
 */
package com.norlero.connect.features.push

data class PushNotification(
    val id: Long?,
    val notificationType: PushNotificationType,
    val wearerId: Long?,
    val title: String?,
    val body: String?,
    val silent: Boolean
)
