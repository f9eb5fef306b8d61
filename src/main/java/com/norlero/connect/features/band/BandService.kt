/*
 * Runs a foreground service that keeps the device battery monitor running. The companion start
 * launches it with the call that matches the API level. The first start command promotes the
 * service to the foreground with an ongoing notification and starts the monitor. onDestroy stops
 * the monitor again.
 */
package com.norlero.connect.features.band

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.norlero.connect.data.R
import com.norlero.connect.device.DeviceBatteryMonitor
import com.norlero.connect.device.Notifications

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class BandService : Service() {
    /**
     * Set on the first start command so that later commands skip the foreground setup and do not
     * start the monitor twice.
     */
    var isStarted = false
    val deviceBatteryMonitor: DeviceBatteryMonitor by inject()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service if it is killed.
        if (isStarted) return START_STICKY

        isStarted = true
        startOnForeground()
        deviceBatteryMonitor.start()

        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceBatteryMonitor.stop()
    }

    private fun startOnForeground() {
        // The activity class comes from the Koin container. The flags make a tap on the
        // notification reuse an existing top instance instead of stacking a new one.
        val activityClass: Class<*> = get()
        val activityIntent = Intent(this@BandService, activityClass)
        activityIntent.action = Intent.ACTION_MAIN
        activityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val pendingIntent = PendingIntent.getActivity(
            this@BandService
            , 0
            , activityIntent
            , PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this@BandService, Notifications.CHANNEL_FOREGROUND_SERVICE)
            .setContentTitle("Connect")
            .setContentText("Band Monitor")
            .setSmallIcon(R.drawable.ic_norlero_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setOngoing(true)
            .build()

        // On Android O and later this must follow startForegroundService promptly, or the system
        // reports an error for the app.
        startForeground(101, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BandService::class.java)
            // startForegroundService exists only from API 26, so older devices use a plain
            // startService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent)
            } else {
                context.startForegroundService(intent)
            }
        }
    }
}
