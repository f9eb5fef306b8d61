/*
 * Runs a diagnostic check for a wearer as a single state loop. Actions from the check and the
 * wearer lookup are merged, each is reduced into the previous HelperViewState, and the result is
 * published on the main thread through state. A check starts at construction and again on each
 * refresh(), and a newer check cancels a running one. With wearerId zero the checks read the local
 * network and band; otherwise they come from the server's band info. Both paths emit ticks one
 * second apart and then a result, and destroy() ends the loop.
 */
package com.norlero.connect.ui.helper

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.endpoints.GetWearerBandInfoResponse
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.wearer.WearerManager
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Date
import java.util.concurrent.TimeUnit

class HelperPresenter(
        private val wearerId: Long
) : KoinComponent {

    private val disposables = CompositeDisposable()

    /**
     * Keeps the latest state so late subscribers get it at once and buzzBand can read it; it holds
     * no value until the initial state is delivered on the main thread.
     */
    val state: BehaviorSubject<HelperViewState> = BehaviorSubject.create()
    /**
     * Fed only by refresh(); a PublishSubject drops items while it has no subscriber, so after
     * destroy() refresh has no effect.
     */
    private val actions: PublishSubject<HelperAction> = PublishSubject.create()

    internal val wearerManager: WearerManager by inject()
    internal val bandManager: BandManager by inject()

    init {
        // scan emits the seed state first and then one reduced state per action;
        // distinctUntilChanged keeps a state equal to the previous one from reaching observers.
        bindActions()
                .scan(getInitialViewState(), BiFunction { state: HelperViewState, action: HelperAction ->
                    action.reduce(state)
                })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { state.onNext(it) }
                .subscribe()
                .addTo(disposables)
    }

    private fun getInitialViewState(): HelperViewState {
        return HelperViewState()
    }

    private fun bindActions(): Observable<HelperAction> {
        return Observable.merge(listOf(
                performCheckSideEffect(),
                lookupWearerSideEffect()
        ))
    }

    private fun performCheckSideEffect(): Observable<HelperAction> {
        // startWith runs the first check on subscription without waiting for refresh(), and
        // switchMap disposes any running check when a new PerformCheck arrives.
        return actions.observeOn(Schedulers.io())
                .ofType(HelperAction.PerformCheck::class.java)
                .startWith(HelperAction.PerformCheck)
                .switchMap { performCheckTick ->
                    val checks: Observable<HelperAction> = if (wearerId == 0L) {
                        // When the manager has no flow, the lambda returns early, so not even the
                        // PerformCheck action is emitted for this check.
                        val wearerFlow = wearerManager.getWearer(wearerId)
                                ?: return@switchMap Observable.empty<HelperAction>()

                        // The first wearer value only gates the checks and is not used; a flow
                        // that completes empty fails here and ends as InfoError.
                        wearerFlow.firstOrError().flatMapObservable {
                            val checkList = listOf(
                                    ReactiveNetwork.checkInternetConnectivity()
                                            .subscribeOn(Schedulers.io())
                                            .map { HelperAction.Tick.Internet(it) },
                                    Single.fromCallable {
                                        HelperAction.Tick.Bluetooth(
                                                bandManager.isBluetoothEnabled)
                                    },
                                    Single.fromCallable {
                                        HelperAction.Tick.BandConnected(
                                                bandManager.pairedBand != null)
                                    },
                                    Single.fromCallable {
                                        // With no paired band the level is null, which counts as 0
                                        // and fails.
                                        HelperAction.Tick.BandBattery(
                                                hasEnoughBattery(
                                                        bandManager.pairedBand?.batteryLevel))
                                    }
                            )

                            // Local checks run one per second and stop at the first failure
                            val ticks = Observable.fromArray(*checkList.toTypedArray())
                                    .concatMapSingle { it.delay(1, TimeUnit.SECONDS) }
                                    .takeUntil { tick -> !tick.success }
                                    .share()

                            // Because ticks is shared, this sees the same stream and takes the
                            // failing tick or else the fourth tick. If Bluetooth is off, it emits
                            // Internet, Bluetooth (failed), then Result with the Bluetooth error
                            // state one second later.
                            val result = ticks.lastOrError()
                                    .delay(1, TimeUnit.SECONDS)
                                    .map {
                                        HelperAction.Result(if (it.success) HelperResultState.Success else it.errorState)
                                    }
                                    .toObservable()

                            Observable.merge<HelperAction>(ticks, result)
                        }
                    } else {
                        // DataAvailable is emitted as soon as the response arrives, while the
                        // ticks derived from it are paced.
                        Harrier.getWearerBandInfo(Persistency.profilePhone, wearerId)
                                .map { it.result }
                                .toObservable()
                                .flatMap {result: GetWearerBandInfoResponse.Result ->
                                    val dataAction = HelperAction.DataAvailable(result)

                                    val checks = listOf(
                                            HelperAction.Tick.Internet(result.isOnline()),
                                            HelperAction.Tick.Bluetooth(result.btState),
                                            HelperAction.Tick.BandConnected(result.isPaired),
                                            HelperAction.Tick.BandBattery(
                                                    hasEnoughBattery(
                                                            result.battery))
                                    )
                                    // If btState is false, successTicks is [Internet], failTick is
                                    // Bluetooth and the emitted items are Internet, Bluetooth and
                                    // Result(Bluetooth's error state). When all pass, failTick is
                                    // null, filterNotNull drops it, and four ticks plus
                                    // Result(Success) follow.
                                    val successTicks = checks.takeWhile { it.success }
                                    val failTick = checks.firstOrNull { !it.success }
                                    val result = HelperAction.Result(failTick?.errorState
                                            ?: HelperResultState.Success)
                                    val ticksAndResult = Observable.fromIterable((successTicks + failTick + result).filterNotNull())
                                            .concatMap {
                                                // Each item waits one second before emission, so
                                                // four ticks and a result take five seconds.
                                                Observable.just(it).delay(1, TimeUnit.SECONDS)
                                            }

                                    Observable.merge(Observable.just(dataAction), ticksAndResult)
                                }
                    }

                    // PerformCheck is emitted before any tick. onErrorReturn turns a failure on
                    // either path into InfoError inside switchMap, so the outer stream survives
                    // and later refreshes still run.
                    checks.startWith(performCheckTick)
                            .onErrorReturn { HelperAction.InfoError(it) }
                }
    }

    private fun lookupWearerSideEffect(): Observable<HelperAction> {
        // Only one wearer value is turned into an action; a null flow yields none.
        return wearerManager.getWearer(wearerId)
                ?.take(1)
                ?.toObservable()
                ?.map<HelperAction> { HelperAction.WearerAvailable(it) }
                ?: Observable.empty()
    }

    fun destroy() {
        disposables.dispose()
    }

    fun refresh() {
        actions.onNext(HelperAction.PerformCheck)
    }

    fun buzzBand() {
        val wearer = state.value?.wearer ?: return

        if (wearer.isMe) {
            // The wearer's own band is buzzed locally. Otherwise a server request is sent with
            // errors ignored, and it is not added to disposables, so destroy() does not cancel it.
            bandManager.pairedBand?.buzzBlink()
        } else {
            Harrier.sendBuzz(Persistency.profilePhone, wearer.userId)
                    .ignoreElement()
                    .onErrorComplete()
                    .subscribe()
        }
    }

    // Online when the band reported within the last ten minutes
    private fun GetWearerBandInfoResponse.Result.isOnline(): Boolean {
        // A report 540000 ms old counts as online; one exactly 600000 ms old does not.
        return Date().time - date.time < 600000
    }

    private fun hasEnoughBattery(percent: Int?): Boolean {
        // Null counts as 0; 15 fails and 16 passes.
        return (percent ?: 0) > 15
    }
}
