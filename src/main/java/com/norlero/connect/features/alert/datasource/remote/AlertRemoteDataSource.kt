/*
 * Wraps remote alert calls to Harrier in RxJava types. Each method hands wearerOperation two
 * lambdas, one given a band id and one given a phone number. Every request is built inside defer,
 * so no call is made until subscription, and each new subscription repeats it.
 */
package com.norlero.connect.features.alert.datasource.remote

import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.api.util.wearerOperation
import io.reactivex.Completable
import io.reactivex.Single
import timber.log.Timber

class AlertRemoteDataSource {

    fun getLatestAlerts(userId: Long, onlyPending: Boolean): Single<List<Alert>> =
            Single.defer {
                // Both paths return only the alerts list from the response's result.
                wearerOperation(userId,
                        asWearer = { bandId ->
                            Harrier.getLastAlertsWearer(bandId, onlyPending)
                                    .map { it.result.alerts }
                        },
                        asMonitor = { phoneNumber ->
                            Harrier.getLastAlertsMonitor(phoneNumber, userId, onlyPending)
                                    .map { it.result.alerts }
                        })
            }

    fun addAlert(type: AlertType): Single<Boolean> =
            Single.defer {
                // Passes 0L instead of a user id. The monitor lambda returns false without any
                // network call.
                wearerOperation(0L,
                        asWearer = { bandId ->
                            // Low battery alerts are not uploaded
                            val updateType = when (type) {
                                AlertType.Fall -> StatusUpdateType.Fall
                                AlertType.Panic -> StatusUpdateType.Panic
                                AlertType.OutOfRange -> StatusUpdateType.BandOutOfRange
                                else -> null
                            }
                            if (updateType == null) {
                                // Alert types with no status-update mapping emit false rather than
                                // an error. Low battery is one example.
                                Single.just(false)
                            } else {
                                // The response body is ignored and mapped to true. A failed
                                // request reaches the subscriber as an error, not as false.
                                Harrier.statusUpdateWearer(updateType, bandId = bandId)
                                        .map { true }
                                        .doOnSuccess {
                                            Timber.d("Alert of type $type uploaded")
                                        }
                            }
                        },
                        asMonitor = { _ -> Single.just(false) }
                )
            }

    fun cancelOrClearAlert(alert: Alert): Completable =
            Completable.defer {
                // Cancels by band id on the wearer path and clears by phone number on the monitor
                // path, discarding the response value.
                wearerOperation(alert.wearerId, { bandId ->
                    Harrier.cancelAlert(bandId, alert.alertId).ignoreElement()
                },
                        { phoneNumber -> Harrier.clearAlert(phoneNumber, alert.alertId).ignoreElement() })
            }

}
