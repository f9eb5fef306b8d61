/*
 * Covers a wearer's band pairing during onboarding. In the first test, two bands found by the scan
 * are listed. Picking one that has left range leads to a pairing timeout, shown only once even
 * after the activity is rebuilt, and then scanning resumes. Picking the band in range pairs it,
 * shows its name and stores its serial. In the second test, a band that must be connected to read
 * its serial but lacks its hardware revision ends with every GATT link disconnected.
 */
package com.norlero.connect.signup

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.stubs.band.Band
import com.norlero.connect.ui.onboarding.OnboardingScanController
import com.norlero.connect.ui.onboarding.OnboardingScanListingController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BandListingTest {
    @get:Rule val clock = TestClock()

    /**
     * Measures and lays out the list so its rows exist as children before they are read.
     */
    private fun OnboardingScanListingController.rows(): List<TextView> = find<RecyclerView>(R.id.scan_recycler).run {
        measure(0, 0)
        // A fixed 1000 by 2000 area is large enough to lay out both rows.
        layout(0, 0, 1000, 2000)
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.band_name)!! }
    }

    @Test
    fun twoBandsAreListedAndAPairingTimeoutScansAgain() {
        wearerPhone()
        val near = Band()
        val far = Band(serial = "4E4C00000000B002", address = "C0:FF:EE:00:B0:02")
        TestServer.backend
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        var app = main.get()
        app.enterNameAndPhone(wearer = true, name = "Wendy", phone = newPhone())
        val scan = app.shows<OnboardingScanController>()
        scan.find(clock, near, far)
        var title = scan.find<TextView>(R.id.scan_title)

        var listing = app.shows<OnboardingScanListingController>()
        // Compared as a set, since the list's order is not fixed.
        assertEquals(setOf(ubinOf(near), ubinOf(far)), listing.rows().map { it.text.toString() }.toSet())
        // The chosen band leaves range before the tap, so its pairing cannot complete.
        far.goOutOfRange()
        listing.rows().single { it.text == ubinOf(far) }.performClick()
        app.shows<OnboardingScanController>()
        assertEquals("Pairing…", title.text.toString())
        // Rebuilt on a new activity (as on rotation), the screen still shows the timeout once
        main.recreate()
        app = main.get()
        // The title is looked up again on the screen shown by the recreated activity.
        title = app.shows<OnboardingScanController>().find(R.id.scan_title)
        // Moving the clock by 10 lets the pairing attempt time out.
        clock.advance(10)
        val failed = shownDialog()!!
        val timeout = RuntimeEnvironment.getApplication().getString(R.string.scan_pairing_timeout_title)
        assertEquals(timeout, failed.titleView.text.toString())
        // Only one timeout dialog is showing, so the rebuilt screen did not add a second.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && (it as? MaterialDialog)?.titleView?.text?.toString() == timeout })
        failed.dismiss()
        // Dismissing the dialog sends the screen back to scanning.
        idleUntil { title.text.toString() == "Scanning for bands…" }

        far.comeIntoRange()
        // With both bands in range again, a new scan produces a fresh listing.
        scan.find(clock, near, far)
        listing = app.shows()
        listing.rows().single { it.text == ubinOf(near) }.performClick()
        idleUntil { title.text.toString() == "Paired" }
        assertEquals(ubinOf(near), scan.find<TextView>(R.id.scan_band_ubin).text.toString())
        // Pairing stores the chosen band's serial.
        assertEquals(near.serial, Persistency.bandSerial)
    }

    @Test
    fun aBandWithoutItsSerialInTheAdvertThatLacksAValueIsLetGo() {
        wearerPhone()
        val band = Band(serial = "0000000000000000", lacks = setOf(BandDevice.CHARACTERISTIC_HARDWARE_REVISION_UUID))
        // The scan is started straight from BandManager, with no onboarding screen.
        StandAloneContext.resolve(BandManager::class.java).scan().test()
        // Connected to read its serial, the band is not ready without its hardware revision: dropped, and its link released
        val links = { shadowOf(band.device).bluetoothGatts }
        // Waits until at least one GATT link has been opened and none of the links is still
        // connected.
        idleUntil { links().isNotEmpty() && links().none { shadowOf(it).isConnected } }
    }
}
