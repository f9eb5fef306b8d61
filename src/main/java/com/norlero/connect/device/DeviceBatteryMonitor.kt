/*
 * Tracks the device battery level with a receiver for the battery-changed broadcast, registered by
 * start and removed by stop, keeping the latest value in a public field.
 */
package com.norlero.connect.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class DeviceBatteryMonitor(val context: Context) {

    /**
     * Raw level, not a percentage; stays -1 until a broadcast arrives or when the level extra is
     * missing.
     */
    var batteryLevel: Int = -1

    private val batteryLevelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        }
    }

    fun start() {
        // The battery broadcast is sticky, so registering delivers the current level right away.
        context.registerReceiver(batteryLevelReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun stop() {
        // Unregistering a receiver that isn't registered throws, so calling stop before start or
        // twice is silently ignored.
        try {
            context.unregisterReceiver(batteryLevelReceiver)
        } catch (e: Exception) {
        }
    }
}
