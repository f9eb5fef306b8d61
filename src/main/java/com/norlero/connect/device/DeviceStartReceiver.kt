/*
 * Broadcast receiver whose onReceive is empty, so every broadcast it receives is ignored.
 */
package com.norlero.connect.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DeviceStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
