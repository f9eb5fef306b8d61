/*
 * Gives controllers default Bluetooth-state handling: when Bluetooth turns off, it shows the
 * BT-off dialog through the implementer's activity. Registration with BluetoothStateBroadcaster
 * happens only for the wearer profile. Register and unregister test the same flag, so the two
 * calls match only while that flag stays the same.
 */
package com.norlero.connect.ui.scan

import android.app.Activity
import com.norlero.connect.common.ble.BluetoothStateBroadcaster
import com.norlero.connect.common.ble.BluetoothStateDelegate
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.dialog.BLEDialogs

interface BLEAwareController : BluetoothStateDelegate {

    /**
     * Supplied by the implementing controller; if it returns null, showBluetoothOffDialog does
     * nothing.
     */
    fun getActivity(): Activity?

    override fun onBluetoothEnabled() {}

    override fun onBluetoothDisabled() {
        showBluetoothOffDialog()
    }

    fun showBluetoothOffDialog() {
        getActivity()?.also { BLEDialogs.showBTOff(it) }
    }

    fun registerBluetoothStateListener() {
        if (Persistency.isWearerProfile) {
            BluetoothStateBroadcaster.addDelegate(this)
        }
    }

    fun unregisterBluetoothStateListener() {
        if (Persistency.isWearerProfile) {
            BluetoothStateBroadcaster.removeDelegate(this)
        }
    }
}
