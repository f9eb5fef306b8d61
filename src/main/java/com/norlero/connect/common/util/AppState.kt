/*
 * Keeps app-wide foreground, Bluetooth and network flags, and each setter pushes the new value
 * into its BehaviorProcessor, so a subscriber gets the latest value and then every later change.
 * init must run once with a context to seed the Bluetooth flag, start watching connectivity and
 * register for Bluetooth callbacks. The lifecycle methods update the foreground flag.
 */
package com.norlero.connect.common.util

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.os.BatteryManager
import com.norlero.connect.common.ble.BluetoothStateBroadcaster
import com.norlero.connect.common.ble.BluetoothStateDelegate
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import io.reactivex.processors.BehaviorProcessor
import org.koin.standalone.KoinComponent
import timber.log.Timber

object AppState: KoinComponent, LifecycleObserver, BluetoothStateDelegate {

    var isInForeground: Boolean = false
        private set(value) {
            field = value
            foregroundRelay.onNext(value)
        }

    var hasBluetooth: Boolean = false
        private set(value) {
            field = value
            bluetoothRelay.onNext(value)
        }

    var hasNetwork: Boolean = false
        internal set(value) {
            field = value
            networkRelay.onNext(value)
        }

    /**
     * Created without a value, so subscribers get nothing until the first connectivity update sets
     * hasNetwork.
     */
    val networkRelay: BehaviorProcessor<Boolean> = BehaviorProcessor.create()

    val foregroundRelay: BehaviorProcessor<Boolean> = BehaviorProcessor.create()

    /**
     * Unlike the other two relays it starts with a value, false, because it is built before init
     * runs.
     */
    var bluetoothRelay: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(hasBluetooth)

    fun init(context: Context) {

        val btAdapter = BluetoothAdapter.getDefaultAdapter()

        // A device without a Bluetooth adapter counts as disabled.
        hasBluetooth = btAdapter?.isEnabled ?: false

        // Turns each connectivity event into CONNECTED or not and drops repeats, so hasNetwork and
        // networkRelay change only on a real transition.
        ReactiveNetwork.observeNetworkConnectivity(context)
                .doOnNext { Timber.d("Network ${it.state.name}") }
                .map { it.state == NetworkInfo.State.CONNECTED }
                .distinctUntilChanged()
                .subscribe { hasNetwork = it }

        BluetoothStateBroadcaster.addDelegate(this)
    }

    /**
     * Called on ON_START of whatever lifecycle this object is added to as an observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun setForeground() {
        Timber.d("Going to foreground")
        isInForeground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun setBackground() {
        Timber.d("Going to background")
        isInForeground = false
    }

    override fun onBluetoothEnabled() {
        Timber.d("Bluetooth enabled")
        hasBluetooth = true
    }

    override fun onBluetoothDisabled() {
        Timber.d("Bluetooth disabled")
        hasBluetooth = false
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, because registerReceiver with a null
     * receiver only returns it. The result is level divided by scale as a percent, with the
     * fraction cut off. For example, level 1 and scale 3 give 33.33, which returns 33.
     */
    fun getBatteryLevel(context: Context): Int {

        val batteryStatus: Intent =
            IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                context.registerReceiver(null, ifilter)
            }

        val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        val batteryPct = level / scale.toFloat() * 100

        return batteryPct.toInt()
    }

}
