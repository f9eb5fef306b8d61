/*
 * Tracks whether Bluetooth is on and tells registered delegates when that changes. The object's
 * init registers a BluetoothStateReceiver with the injected context. broadcast turns adapter state
 * codes into a true or false state, and the state's setter notifies delegates only on a change.
 */
package com.norlero.connect.common.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.IntentFilter

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Bluetooth state broadcaster.
 */
object BluetoothStateBroadcaster : KoinComponent {
    var state: Boolean? = null
        private set(value) {
            // TURNING_OFF followed by OFF both map to false, so this guard notifies delegates only
            // once.
            if (field != value) {
                field = value
                if (value == true) {
                    delegates.forEach { it.onBluetoothEnabled() }
                } else if (value == false) {
                    delegates.forEach { it.onBluetoothDisabled() }
                }
            }
        }

    private var delegates: Set<BluetoothStateDelegate> = setOf()
    private val context: Context by inject()

    fun addDelegate(delegate: BluetoothStateDelegate) {
        delegates += delegate
    }

    fun removeDelegate(delegate: BluetoothStateDelegate) {
        delegates -= delegate
    }

    init {
        context.registerReceiver(BluetoothStateReceiver(),
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    fun broadcast(state: Int) {
        // TURNING_ON and any other code leave the state as it was.
        if (state == BluetoothAdapter.STATE_ON)
            this.state = true
        else if (state == BluetoothAdapter.STATE_OFF ||
                state == BluetoothAdapter.STATE_TURNING_OFF)
            this.state = false
    }
}
