/*
 * A wearer with a paired band picks a fall sensitivity in the settings dialog. The test follows
 * that choice to the band's characteristic, to Persistency and to the row summary. Toggling
 * low-battery alerts then uploads the sensitivity and both alert flags for the band's serial. The
 * alert sound row opens the system notification settings for the alert channel.
 */
package com.norlero.connect.help

import android.provider.Settings
import android.support.v7.app.AlertDialog
import com.norlero.connect.band.TestClock
import com.norlero.connect.band.pairedBand
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val clock = TestClock()

    @Test
    fun wearerTunesFallSensitivityAndAlerts() {
        // pairedBand returns a pair, and its first element is the simulated band whose writes are
        // inspected.
        val band = pairedBand(clock).first
        val activity = launchApp()
        val settings = activity.openSettings()
        assertEquals(listOf("Band", "Fall sensitivity: Normal", "Alerts", "Alert sound", "Notify on low battery", "Notify on disconnect"), settings.settingRows())

        settings.tapSetting("Fall sensitivity")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        // HIGH is 5: 5 * 1024 little-endian after F1 01
        idleUntil { clock.advance(1); band.written(BandDevice.CHARACTERISTIC_ACCEL_SENSITIVITY_UUID).lastOrNull() == "F1010014" }
        assertEquals(2, Persistency.fallSensitivity)
        settings.tapSetting("Notify on low battery")
        // Keeps advancing until the server's settings for the band serial hold the new sensitivity
        // together with both alert flags.
        idleUntil {
            clock.advance(1)
            Harrier.getSettingsWearer(band.serial).blockingGet().result.run { bandSensitivity == 2 && alertEnabledLowBattery == true && alertEnabledOOR == false }
        }
        assertEquals("Fall sensitivity: High", settings.settingRows()[1])

        settings.tapSetting("Alert sound")
        val soundSettings = shadowOf(activity).nextStartedActivity
        // The intent carries the channel id "alert_channel" as an extra.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS to "alert_channel", soundSettings.action to soundSettings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
