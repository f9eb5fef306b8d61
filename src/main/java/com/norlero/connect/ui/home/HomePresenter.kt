/*
 * Builds the home screen's view state by merging three reactive sources into one HomeViewState:
 * the wearer list, alert-send errors and the paired band's firmware revision. Every change passes
 * through updateState on the main thread, which replaces `state` and pushes it to `stateRelay`.
 * User actions such as buzzing or cancelling an alert start one-shot calls. Their failures are
 * either ignored or stored as an error in the state, and the view clears that error with
 * onErrorHandled. destroy stops only the subscriptions made in init.
 */
package com.norlero.connect.ui.home

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.band.BandUpdate
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.features.wearer.WearerManager
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class HomePresenter : KoinComponent {

    private val alertRepository by inject<AlertRepository>()
    private val wearerManager by inject<WearerManager>()
    private val bandManager by inject<BandManager>()

    /**
     * Always holds the last published state, and every update is a copy of it, so fields not being
     * changed keep their current values.
     */
    private var state = HomeViewState()
    /**
     * Starts with the default state and replays the latest state to each new subscriber.
     */
    val stateRelay = BehaviorProcessor.createDefault(state)

    private val disposables = CompositeDisposable()
    /**
     * Starts at 0, so analytics fire on the first non-empty wearer list and then only when its
     * size changes.
     */
    private var lastWearerCount = 0

    init {
        wearerManager
            .getWearers()
            .map {
                // A wearer profile with no stored band serial shows just its first wearer as an
                // empty, badge-free slot.
                if (Persistency.isWearerProfile && Persistency.bandSerial == null) {
                    listOf(WearerInfo(it.first(), showEmpty = true, showBadge = false))
                } else if (!Persistency.isWearerProfile && it.isEmpty()) {
                    listOf(WearerInfo(Wearer.empty, showEmpty = true, showBadge = false))
                } else {
                    // A wearer without a valid token shows as empty, and the badge needs both a
                    // token and pending notifications.
                    it.map { wearer ->
                        val hasToken = wearer.isValidWearer
                        WearerInfo(
                            wearer,
                            showEmpty = !hasToken,
                            showBadge = hasToken && wearer.hasPendingNotifications
                        )
                    }
                }
            }
            .distinctUntilChanged()
            .doOnNext(::sendWearerCountToAnalytics)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { updateState(state.copy(wearers = it)) }
            .subscribe()
            .addTo(disposables)


        // Each emission records a SendAlert error, which stays in the state until onErrorHandled
        // clears it.
        alertRepository
            .sendAlertErrorObservable
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { updateState(state.copy(error = WearerViewError.SendAlert())) }
            .subscribe()
            .addTo(disposables)

        // An absent band in the optional becomes an empty Flowable, so unpairing leaves the
        // firmware state unchanged.
        bandManager
            .pairedBandFlowable
            .flatMap{ bandOptional -> bandOptional.value?.let { band -> Flowable.just(band) } ?: Flowable.empty()}
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                val result = BandUpdate.checkForUpdate(it.firmwareRevision)
                updateState(state.copy(fwUpgradeState = result))
            }
            .subscribe()
            .addTo(disposables)
    }

    private fun updateState(value: HomeViewState) {
        state = value
        // Offered on the caller's thread, which is the main thread for all the init streams.
        stateRelay.offer(state)
    }

    fun onErrorHandled() {
        updateState(state.copy(error = null))
    }

    fun destroy() {
        // The action calls in buzzBand and cancelOrClearAlert are not added here, so they are not
        // cancelled.
        disposables.dispose()
    }

    fun buzzBand(wearer: Wearer) {
        // Your own band is buzzed locally and does nothing when no band is paired. Other wearers
        // are buzzed remotely, and any failure is ignored.
        if (wearer.isMe) {
            bandManager.pairedBand?.buzzBlink()
        } else {
            Harrier.sendBuzz(
                Persistency.profilePhone,
                wearer.userId
            )
                .ignoreElement()
                .onErrorComplete()
                .subscribe()
        }
    }

    fun cancelOrClearAlert(wearer: Wearer) {
        // Returns without doing anything when the wearer has no alert.
        val alert = wearer.alert ?: return
        wearerManager
            .cancelOrClearAlert(alert)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // Wearer profiles report a failed cancel, and monitors report a failed clear.
                updateState(
                    state.copy(
                        error = if (Persistency.isWearerProfile) WearerViewError.CancelAlert() else WearerViewError.ClearAlert()
                    )
                )
            }
            .onErrorComplete()
            .subscribe()
    }

    private fun sendWearerCountToAnalytics(wearers: List<WearerInfo>) {
        // For example, sizes 2, 2 and 3 log the two-wearer event once and then the three-or-more
        // event. Any size above 2 maps to the "3" events.
        if (lastWearerCount != wearers.size && wearers.isNotEmpty()) {
            lastWearerCount = wearers.size

            val isWearer = Persistency.isWearerProfile

            when (wearers.size) {
                1 -> {
                    if (isWearer) Analytics.logEvent(Event.Configuration.wearer1) else {
                        Analytics.logEvent(Event.Configuration.monitor1)
                    }
                }
                2 -> {
                    if (isWearer) Analytics.logEvent(Event.Configuration.wearer2) else {
                        Analytics.logEvent(Event.Configuration.monitor2)
                    }
                }

                0 -> {}

                else -> {
                    if (isWearer) Analytics.logEvent(Event.Configuration.wearer3) else {
                        Analytics.logEvent(Event.Configuration.monitor3)
                    }
                }
            }

            // Fires only on a size change, when at least one listed wearer has no paired band.
            val hasWearerNotPaired = wearers.any { !it.wearer.hasPairedBand }

            if (hasWearerNotPaired)
                Analytics.logEvent(Event.UI.homeWearerManualDisconnect)
        }

    }
}
