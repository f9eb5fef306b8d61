/*
 * Holds one alert for a wearer; its dates and clearing details may be null.
 */
package com.norlero.connect.features.alert.model

import java.util.Date

data class Alert(val alertId: Long,
                 val wearerId: Long,
                 val type: AlertType,
                 val state: AlertState,
                 val creationDate: Date?,
                 val clearedByPhone: String?,
                 val clearedByName: String?,
                 val clearedDate: Date?) {

    /**
     * False for both cleared and cancelled alerts.
     */
    val isPending get() = state == AlertState.pending
}
