/*
 * Builds a plain-text diagnostic report: a snapshot of device, band and app state, followed by the
 * contents of the file logger. getReport is the only public entry. getTechnicalReport pulls the
 * Context and BandManager from Koin and fills a fixed template, using the private helpers for
 * connectivity, location permission and battery-optimization status.
 */
package com.norlero.connect.common.logging

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import com.norlero.connect.BuildConfig
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.base.serverDateFormatThreadLocal
import com.norlero.connect.features.band.BandManager
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Date

object DiagnosticReport : KoinComponent {

    fun getReport(): String {
        // The log text comes after the snapshot, separated from it by one blank line.
        val log = FileLogger.instance().getLog()
        return getTechnicalReport() + "\n\n" + log
    }

    private fun getTechnicalReport(): String {
        // Both values are resolved through Koin on each call, so Koin must be started with these
        // bindings before a report is requested.
        val context: Context by inject()
        val bandManager: BandManager by inject()
        // The band is read once, so every band line describes the same object. When no band is
        // paired, those lines print null; for example, the battery line reads "null%".
        val pairedBand = bandManager.pairedBand

        return """
            Technical Report:      START
            Technical Report:      Date UTC: ${serverDateFormatThreadLocal.get().format(Date())}
            -
            Bluetooth On:          ${bandManager.isBluetoothEnabled}
            -
            Internet Status:       ${connectivityType(context)}
            -
            Band: Name:            ${Persistency.bandUbin}
            Band: Serial:          ${Persistency.bandSerial}
            Band: Paired:          ${pairedBand != null}
            Band: Battery:         ${pairedBand?.batteryLevel}%
            Band: Charging:        ${pairedBand?.isCharging}
            Band: HW version:      ${pairedBand?.hardwareRevision}
            Band: FW version:      ${pairedBand?.firmwareRevision}
            -
            Phone: Brand:          ${Build.MANUFACTURER}
            Phone: Model:          ${Build.MODEL}
            Phone: OS:             ${Build.VERSION.RELEASE}
            -
            App: Version:          ${BuildConfig.VERSION_NAME}
            App: Notifs enabled:   ${NotificationManagerCompat.from(context).areNotificationsEnabled()}
            App: Location allowed: ${isLocationAllowed(context)}
            App: Doze whitelisted: ${isDozeWhitelisted(context)}
            Technical Report:      END
        """.trimIndent()
    }

    /**
     * Only the coarse location permission is checked, and the result is true when it is granted.
     */
    private fun isLocationAllowed(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun connectivityType(context: Context): String {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Either network type may be absent on the device
        val wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

        // Wifi is checked first, so a device with both connections reports Wifi. A network that is
        // still connecting counts as up.
        if (wifi?.isConnectedOrConnecting == true) {
            return "Wifi"
        } else if (mobile?.isConnectedOrConnecting == true) {
            return "Mobile"
        }

        return "No Network"
    }

    private fun isDozeWhitelisted(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // Doze does not exist before Android M, so older devices are reported as whitelisted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pm.isIgnoringBatteryOptimizations(context.packageName)
        else true
    }
}
