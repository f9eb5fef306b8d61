/*
 * Keeps alerts in step between the server and a local database, and picks the single alert to show
 * for a wearer. Local alerts stream out by priority and are filtered by notification settings and
 * by what this phone has already acknowledged. Raising, cancelling or clearing an alert goes to
 * the server first and then resyncs, so the local stream picks up the change.
 */
package com.norlero.connect.features.alert

import android.content.Context
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.Optional
import com.norlero.connect.features.alert.datasource.local.AlertLastClearedPreferences
import com.norlero.connect.features.alert.datasource.local.AlertLocalDataSource
import com.norlero.connect.features.alert.datasource.remote.AlertRemoteDataSource
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.alert.model.AlertsByPriority
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

class AlertRepository(
    context: Context,
    brite: BriteDatabase,
    private val lastClearedPreferences: AlertLastClearedPreferences =
        AlertLastClearedPreferences(context),
    private val localSource: AlertLocalDataSource = AlertLocalDataSource(brite),
    private val remoteSource: AlertRemoteDataSource = AlertRemoteDataSource()
) {
    /**
     * When false, addAlert returns before contacting the server, so band events raise nothing.
     */
    var sendAlerts = true

    /**
     * Emits an Error whenever sending a critical alert fails; other failures are dropped silently.
     */
    val sendAlertErrorObservable: PublishProcessor<Error> = PublishProcessor.create()

    fun getLatestPendingLocalAlert(wearerId: Long): Flowable<Optional<Alert>> =
        localSource.getLatestAlerts(wearerId)
            .map { alerts ->
                val alert = getVisibleAlert(wearerId, alerts)
                alert?.let { Optional.from(it) } ?: Optional.empty()
            }


    private fun getVisibleAlert(wearerId: Long, alerts: AlertsByPriority): Alert? {
        // Checks critical, zones, low priority, then last cleared, and the first match wins, so a
        // pending critical alert hides all the rest.
        return when {
            alerts.critical?.isPending == true -> alerts.critical
            alerts.zones?.isPending == true -> alerts.zones
            // A pending low-priority alert shows only if its notification setting allows it;
            // otherwise the check falls through to the last-cleared case.
            alerts.lowPriority?.isPending == true && when (alerts.lowPriority.type) {
                //Don't show low battery alerts if notifyLowBattery is false
                AlertType.LowBattery -> Persistency.notifyLowBattery
                //Don't show out of range alerts if notifyBandDisconnect is false
                AlertType.OutOfRange -> Persistency.notifyBandDisconnect
                else -> true
            } -> alerts.lowPriority
            // Shows an alert cleared from another phone only if it is newer than the last clear
            // this phone stored for the wearer, e.g. cleared at 2000 ms against a stored 1000
            // shows it.
            alerts.lastCleared?.clearedDate != null && // A cleared alert exists
                    alerts.lastCleared.clearedByPhone != Persistency.profilePhone && // The cleared alert was not cleared from this profile's phone
                    alerts.lastCleared.clearedDate.time > lastClearedPreferences.lastClearedDate(wearerId) -> {
                alerts.lastCleared
            }
            else -> null
        }
    }

    fun syncAlertsAsync(userId: Long) {
        // Starts a sync without waiting; any error is swallowed.
        syncAlerts(userId).onErrorComplete().subscribe()
    }

    fun syncAlerts(userId: Long): Completable {
        // The current wearer is addressed as 0
        val wearerId = if (userId == Persistency.wearerId) 0L else userId
        // Fetches cleared alerts too, not only pending ones, and hands them to the local source
        // for this wearer.
        return remoteSource.getLatestAlerts(wearerId, onlyPending = false)
            .flatMapCompletable { alerts ->
                localSource.syncAlerts(wearerId, alerts)
            }
    }

    fun addAlert(type: AlertType) {
        if (!sendAlerts) return
        remoteSource.addAlert(type)
            .flatMapCompletable { syncAlerts(0) }
            .doOnError {
                if (type.critical) {
                    sendAlertErrorObservable.onNext(Error())
                }
            }
            .onErrorComplete()
            .subscribe()
    }

    fun cancelOrClearAlert(alert: Alert): Completable =
        (when (alert.state) {
            AlertState.pending -> remoteSource.cancelOrClearAlert(alert)
            else -> Completable.fromAction {
                if (alert.clearedDate != null) {
                    lastClearedPreferences.setLastClearedDate(
                        alert.wearerId,
                        alert.clearedDate.time
                    )
                }
            }
        }).andThen(syncAlerts(alert.wearerId))

    fun panicFromBand() = addAlert(AlertType.Panic)

    fun fallFromBand() = addAlert(AlertType.Fall)

    fun lowBatteryFromBand() = addAlert(AlertType.LowBattery)

    fun disconnectedFromBand() = addAlert(AlertType.OutOfRange)

    fun clearPendingDisconnectedIfNeeded(): Completable =
        Maybe.fromCallable<Alert> { localSource.getLastDisconnectedAlert(0) }
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { alert ->
                when {
                    alert.isPending -> cancelOrClearAlert(alert)
                    else -> Completable.complete()
                }
            }

    fun clearPendingLowBatteryIfNeeded(): Completable =
        Maybe.fromCallable<Alert> { localSource.getLastLowBatteryAlert(0) }
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { alert ->
                when {
                    alert.isPending -> cancelOrClearAlert(alert)
                    else -> Completable.complete()
                }
            }

}
