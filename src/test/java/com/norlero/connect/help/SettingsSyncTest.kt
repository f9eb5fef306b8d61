/*
 * Tests settings sync against the test server. A monitor's toggle is uploaded, and an upload that
 * cannot reach the server shows the error toast. Coming back to the foreground fetches the
 * server's settings, stores them locally and sends them back. A wearer with no stored band serial
 * uploads nothing. The foreground checks depend on the process lifecycle provider set up first,
 * and the waits depend on advancing TestClock.
 */
package com.norlero.connect.help

import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import android.os.Looper
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.idleUntil
import com.norlero.connect.signUp
import com.norlero.connect.withServerUnreachable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {
    @get:Rule
    val clock = TestClock()

    /**
     * Takes the method names of server calls logged after the first mark entries; each name is the
     * text before the first space.
     */
    private fun calls(mark: Int) = TestServer.backend.log.drop(mark).map { it.substringBefore(" ") }

    @Test
    fun settingsUploadPerProfileAndSyncOnComingToTheFront() {
        // Robolectric starts no content providers; a device starts the manifest's lifecycle one with the process
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val phone = signUp(wearer = false)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // True once the lifecycle provider is running and the activity has resumed.
        assertTrue(AppState.isInForeground)
        val settings = app.get().openSettings()
        assertEquals(listOf("Alerts", "Alert sound", "Notify on low battery", "Notify on disconnect"), settings.settingRows())
        settings.tapSetting("Notify on disconnect")
        fun server() = Harrier.getSettingsMonitor(phone).blockingGet().result
        // Each poll moves the test clock one step so scheduled uploads can run, until the server
        // holds the disconnect flag.
        idleUntil { clock.advance(1); server().alertEnabledOOR == true }
        // Monitor settings never set a band sensitivity, so the server keeps it null.
        assertEquals(null, server().bandSensitivity)
        // An upload the server never gets is reported
        withServerUnreachable {
            settings.tapSetting("Notify on low battery")
            idleUntil { clock.advance(1); ShadowToast.getTextOfLatestToast() == app.get().getString(R.string.something_went_wrong) }
        }

        // Changed elsewhere: coming to the front takes the server's settings and sends them back
        app.get().onBackPressed()
        // Changes the settings on the server directly, as another device would. The two flags
        // reappear locally below as disconnect off and low battery on.
        Harrier.sendSettingsMonitor(phone, false, true).blockingGet()
        app.pause().stop()
        // The process lifecycle owner reports going to the background after a delay, so a second
        // of idling lets the foreground flag drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(AppState.isInForeground)
        // Only calls logged after this point are compared, which leaves out the earlier uploads.
        val mark = TestServer.backend.log.size
        app.restart().start().resume()
        // The order is required: the server's settings are read first, then sent back.
        idleUntil { clock.advance(1); calls(mark) == listOf("connect.get_settings", "connect.send_settings") }
        assertEquals(false to true, Persistency.notifyBandDisconnect to Persistency.notifyLowBattery)

        // A wearer with no band serial stored uploads nothing
        signUp(wearer = true, bandId = "BAND-5")
        launchApp().openSettings().tapSetting("Notify on disconnect")
        val sent = TestServer.backend.log.size
        // There is no event to wait for when nothing should happen, so the clock is advanced and
        // real time passes before checking that no send was logged.
        clock.advance(3)
        Thread.sleep(500)
        assertFalse(calls(sent).contains("connect.send_settings"))
    }
}
