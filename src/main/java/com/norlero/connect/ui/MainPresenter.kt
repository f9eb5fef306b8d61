/*
 * Derives main-screen state: a badge flag computed from the wearer list, a stream of connection
 * changes not yet shown, and the Bluetooth flag from the band manager. Construction starts two
 * subscriptions held in one CompositeDisposable, so destroy must be called to stop them. The
 * second subscription runs a settings sync whenever the app becomes foreground. The sync writes
 * the server's values into Persistency, then sends the stored values back.
 */
package com.norlero.connect.ui

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.util.ConnectionChange
import com.norlero.connect.features.wearer.WearerManager
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class MainPresenter : KoinComponent {

    private val wearerManager: WearerManager by inject()
    private val connRepository: ConnectionRepository by inject()
    private val bandManager: BandManager by inject()

    private val disposables = CompositeDisposable()

    private var showBadge: Boolean = false

    /**
     * BehaviorProcessor replays its latest value to each new subscriber, so a late observer gets
     * false at once, or the last computed badge.
     */
    val showBadgeRelay: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(showBadge)

    init {
        // The badge shows when a valid wearer has pending notifications
        // (a wearer profile without a paired band never shows it).
        wearerManager.getWearers()
            .map { wearers ->
                if(Persistency.isWearerProfile && Persistency.bandSerial == null) {
                    // A wearer profile with no band serial gets false whatever the wearer list
                    // holds.
                    return@map false
                } else {
                    if (wearers.isNotEmpty()) {
                        // For example, with two wearers where only one is valid and has pending
                        // notifications, this yields true.
                        return@map wearers.any { wearer ->
                            wearer.isValidWearer && wearer.hasPendingNotifications
                        }
                    } else {
                        return@map false
                    }
                }
            }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { newValue ->
                setShowBadge(newValue)
            }
            .subscribe()
            .addTo(disposables)

        // Sync settings with the server every time the app comes to the foreground.
        AppState.foregroundRelay
            .startWith(true)
            .distinctUntilChanged()
            .filter { isForeground ->
                isForeground
            }
            .subscribe {
                // Because of startWith(true), a sync runs right at construction. After that,
                // distinctUntilChanged means only a change from false to true starts another sync,
                // not a repeated true.
                applySettingFromServer()
            }
            .addTo(disposables)
    }

    private fun setShowBadge(newValue: Boolean) {
        // This runs on the main thread because of the observeOn above it.
        showBadge = newValue
        showBadgeRelay.offer(newValue)
    }

    val connectionChanges: Flowable<ConnectionChange>
        get() {
            // Each read of this property builds a new filtered Flowable over the repository
            // stream.
            return connRepository.lastConnectionChanges
                .filter { !it.shown }
        }

    val isBluetoothEnabled: Boolean
        get() {
            return bandManager.isBluetoothEnabled
        }

    private fun applySettingFromServer() {
        val isWearer = Persistency.isWearerProfile
        val bandSerial = Persistency.bandSerial
        val reqGet = if(isWearer) {
            // A wearer with no stored band serial skips the sync entirely, with no request made.
            bandSerial ?: return
            Harrier.getSettingsWearer(bandSerial)
        } else {
            Harrier.getSettingsMonitor(Persistency.profilePhone)
        }
        // Store the server's settings locally, then send the resulting local settings back.
        reqGet
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // A null field in the result leaves the locally stored value unchanged.
                it.result.bandSensitivity?.let {
                    Persistency.fallSensitivity = it.toInt()
                }
                it.result.alertEnabledOOR?.let {
                    Persistency.notifyBandDisconnect = it
                }
                it.result.alertEnabledLowBattery?.let {
                    Persistency.notifyLowBattery = it
                }
                it.result.isAccountDisabled?.let {
                    Persistency.isAccountDisabled = it
                }
            }
            .flatMap {
                // isWearer and bandSerial were captured before the request. bandSerial!! holds
                // here because the wearer branch above returned when it was null.
                if(isWearer) {
                    Harrier.sendSettingsWearer(
                        bandSerial!!,
                        Persistency.notifyBandDisconnect,
                        Persistency.notifyLowBattery,
                        Persistency.fallSensitivity
                    )
                } else {
                    // Unlike the wearer request, the monitor request sends no fall sensitivity.
                    Harrier.sendSettingsMonitor(
                        Persistency.profilePhone,
                        Persistency.notifyBandDisconnect,
                        Persistency.notifyLowBattery
                    )
                }
            }
            // A failed sync waits for the next time the app comes to the front
            .subscribe({}, { Timber.w(it, "Settings sync failed") })
    }

    fun destroy() {
        // This stops both init subscriptions, and nothing in this class starts them again.
        disposables.dispose()
    }
}
