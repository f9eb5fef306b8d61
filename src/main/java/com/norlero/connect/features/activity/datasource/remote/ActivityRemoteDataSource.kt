/*
 * Sends activity readings to the server through Harrier, tagged with the stored band serial: one
 * reading goes as a status update, several go in one batch call, and an empty list sends nothing.
 */
package com.norlero.connect.features.activity.datasource.remote

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.activity.model.Activity
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.exception.CredentialsError
import com.norlero.connect.features.api.model.StatusUpdateType
import io.reactivex.Completable

class ActivityRemoteDataSource() {
    fun sendActivity(activity: List<Activity>): Completable {
        // With no band serial stored this fails with CredentialsError before the size check, so
        // even an empty list errors.
        val serial = Persistency.bandSerial ?: return Completable.error(CredentialsError())
        return when (activity.size) {
            0 -> Completable.complete()
            1 -> {
                val first = activity.first()
                Harrier.statusUpdateWearer(
                    alert = StatusUpdateType.Activity,
                    date = first.date,
                    activity = first.activity,
                    bandId = serial
                ).ignoreElement()
            }
            else -> Harrier.sendActivity(serial, activity).ignoreElement()
        }
    }
}
