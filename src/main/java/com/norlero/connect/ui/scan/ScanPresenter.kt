/*
 * Drives band scanning and pairing by folding partial updates into one ScanViewState. Steps pushed
 * into scanningRelay feed a timeout stream and a scan stream. Their results, plus selection,
 * paired-band and reset events, go through partialStates, whose scan reduces them into state and
 * republishes each new value on stateRelay. Bluetooth enable and disable callbacks start and stop
 * scanning, and destroy unregisters the delegate and disposes every subscription made in
 * bindIntents.
 */
package com.norlero.connect.ui.scan

import com.norlero.connect.common.ble.BluetoothStateBroadcaster
import com.norlero.connect.common.ble.BluetoothStateDelegate
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandManager
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.concurrent.TimeUnit

class ScanPresenter : KoinComponent, BluetoothStateDelegate {

    private val bandManager: BandManager by inject()

    /**
     * Each assignment is forwarded to stateRelay, and the only assignment is the reducer in
     * bindIntents, so observers see only distinct states.
     */
    var state = ScanViewState()
        private set(value) {
            field = value
            stateRelay.onNext(value)
        }
    /**
     * The behavior processor replays the latest state to late subscribers, and serialization lets
     * onNext be called from several threads.
     */
    val stateRelay: FlowableProcessor<ScanViewState> = BehaviorProcessor.create<ScanViewState>().toSerialized()

    /**
     * The idle seed makes both scanningRelay subscriptions emit as soon as they are bound.
     */
    internal val scanningRelay: FlowableProcessor<ScanStep> = BehaviorProcessor.createDefault(ScanStep.idle).toSerialized()
    private val partialStates: FlowableProcessor<PartialState> = PublishProcessor.create<PartialState>().toSerialized()

    private var disposables = CompositeDisposable()

    init {
        BluetoothStateBroadcaster.addDelegate(this)
        bindIntents()
    }

    private fun bindIntents() {
        // Scanning timeout logic
        scanningRelay
                .distinctUntilChanged()
                .switchMap { state ->
                    if (state == ScanStep.scanning) {
                        // While scanning, the interval ticks after 15 seconds and pushes
                        // showResults into scanningRelay. That new distinct step makes switchMap
                        // drop the interval, so it fires once per scanning run. The flatMap hides
                        // the tick itself, so only the startWith value reaches partialStates.
                        Flowable.interval(15L, TimeUnit.SECONDS)
                                .doOnNext { scanningRelay.onNext(ScanStep.showResults) }
                                .flatMap { Flowable.empty<ScanStep>() }
                                .startWith(state)
                    } else {
                        Flowable.just(state)
                    }
                }
                .doOnNext { partialStates.onNext(PartialState.ScanState(it)) }
                .subscribe()
                .addTo(disposables)

        // Both scanning and showResults map to true, so the scan keeps running when results are
        // shown. Idle or pairingError map to false, and switchMap cancels bandManager.scan().
        scanningRelay
                .map { it == ScanStep.scanning || it == ScanStep.showResults }
                .distinctUntilChanged()
                .switchMap { scan ->
                    if (scan) {
                        bandManager.scan()
                    } else {
                        Flowable.empty<List<BandDevice>>()
                    }
                }
                .doOnNext { partialStates.onNext(PartialState.ReadyBands(it)) }
                .subscribe()
                .addTo(disposables)

        // scan emits its seed first, so state receives a default ScanViewState as soon as this is
        // bound.
        partialStates
                .scan(ScanViewState()) { state, partial ->
                    when (partial) {
                        is PartialState.ScanState -> {
                            // Going idle clears discovered bands, so a stopped scan leaves no
                            // stale list, while other steps keep it.
                            if (partial.state == ScanStep.idle) {
                                state.copy(step = partial.state, readyBands = emptyList())
                            } else {
                                state.copy(step = partial.state)
                            }
                        }
                        is PartialState.ReadyBands -> state.copy(readyBands = partial.bands)
                        is PartialState.SelectBand -> state.copy(selectedBand = partial.band)
                        is PartialState.PairedBand -> state.copy(pairedBand = partial.band)
                        // Reset also clears selectedBand and pairedBand, which lets selectBand
                        // accept a new choice.
                        PartialState.Reset -> ScanViewState()
                    }
                }
                .distinctUntilChanged()
                .doOnNext { state = it }
                .subscribe()
                .addTo(disposables)

        // Each distinct paired-band emission sets pairedBand, and a null value clears it.
        bandManager.pairedBandFlowable
                .distinctUntilChanged()
                .subscribe { partialStates.onNext(PartialState.PairedBand(it.value)) }
                .addTo(disposables)
    }

    fun startScan() {
        scanningRelay.onNext(ScanStep.scanning)
    }

    fun stopScan() {
        scanningRelay.onNext(ScanStep.idle)
    }

    fun selectBand(bandDevice: BandDevice) {
        // Only one pairing attempt runs at a time; further taps are ignored until reset.
        if (state.selectedBand != null) return
        // The band must be among the currently discovered bands, matched by serial number,
        // otherwise nothing happens.
        val selectedBand = state.readyBands.firstOrNull { it.serialNumber == bandDevice.serialNumber }
        if (selectedBand != null) {
            // Emitting idle first stops the scan stream and empties readyBands before the
            // selection is recorded.
            scanningRelay.onNext(ScanStep.idle)
            partialStates.onNext(PartialState.SelectBand(selectedBand))
            // Registration has a 10-second limit. On failure the state is reset and the step
            // becomes pairingError, then the error is swallowed. Success changes nothing here,
            // because pairedBand arrives through pairedBandFlowable.
            bandManager.register(bandDevice, 10L, TimeUnit.SECONDS)
                    .doOnError {
                        reset()
                        scanningRelay.onNext(ScanStep.pairingError)
                    }
                    .ignoreElement()
                    .onErrorComplete()
                    .subscribe()
        }
    }

    fun registerWearer(): Completable {
        // pairedBand is set only from pairedBandFlowable, so calling this before pairing completes
        // takes the error branch.
        val serialNumber = state.pairedBand?.serialNumber
        return if (serialNumber != null) {
            Harrier.registerWearer(Persistency.profileName, Persistency.profilePhone, serialNumber)
                    .ignoreElement()
                    .observeOn(AndroidSchedulers.mainThread())
        } else {
            Completable.error(Exception("Wristband not paired"))
        }
    }

    fun isBluetoothEnabled(): Boolean {
        return bandManager.isBluetoothEnabled
    }

    fun destroy() {
        BluetoothStateBroadcaster.removeDelegate(this)
        disposables.dispose()
    }

    override fun onBluetoothEnabled() {
        startScan()
    }

    override fun onBluetoothDisabled() {
        stopScan()
    }

    fun reset() {
        partialStates.onNext(PartialState.Reset)
    }

    private sealed class PartialState {
        data class ScanState(val state: ScanStep) : PartialState()
        data class ReadyBands(val bands: List<BandDevice>) : PartialState()
        data class SelectBand(val band: BandDevice?) : PartialState()
        data class PairedBand(val band: BandDevice?) : PartialState()
        object Reset : PartialState()
    }

}
