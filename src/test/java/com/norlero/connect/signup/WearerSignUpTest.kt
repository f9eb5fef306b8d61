/*
 * Signs up a new wearer end to end: welcome "yes", name and phone, location permission, band scan,
 * pairing, code, then the main screen. The scan screen keeps next disabled until a band is paired,
 * and it asks before connecting, naming the band by its UBIN. At the end the band's serial,
 * address and UBIN must be stored in the app, and the server must hold the account as verified
 * with the band's serial as its band id.
 */
package com.norlero.connect.signup

import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.stubs.band.Band
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.onboarding.OnboardingScanController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearerSignUpTest {
    /**
     * Advanced by scan.find to end the 15 s scan without waiting.
     */
    @get:Rule val clock = TestClock()

    @Test
    fun newWearerPairsTheBandFoundAndReachesTheMainScreen() {
        // Location is left ungranted, so the scan screen asks for it; allowLocation below grants
        // it.
        wearerPhone(askLocation = true)
        val band = Band()
        val phone = newPhone()
        TestServer.backend
        val app = launchApp()
        app.enterNameAndPhone(wearer = true, name = "Wendy", phone = phone)

        val scan = app.shows<OnboardingScanController>()
        app.allowLocation()
        // Next is off while no band is paired.
        assertFalse(scan.enabled(R.id.scan_btn_next))
        // Waits until this band is listed with its friendly name, then ends the scan.
        scan.find(clock, band)
        val ask = shownDialog()!!
        assertEquals("Do you want to connect to ${ubinOf(band)}?", ask.contentView!!.text.toString())
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        // The title turns to "Paired" once pairing completes; only then is the UBIN label checked.
        idleUntil { scan.find<TextView>(R.id.scan_title).text.toString() == "Paired" }
        assertEquals(ubinOf(band), scan.find<TextView>(R.id.scan_band_ubin).text.toString())
        scan.click(R.id.scan_btn_next)

        // The code screen comes after pairing for a wearer.
        app.enterCode(phone)
        app.shows<MainController>()
        assertEquals(listOf(band.serial, band.address, ubinOf(band)), listOf(Persistency.bandSerial, Persistency.bandAddress, Persistency.bandUbin))
        assertEquals(AccountState.VERIFIED, Harrier.isAccountRegistered(true, phone).blockingGet().result.state)
        // The server keeps the paired band's serial as the account's band id.
        assertEquals(band.serial, Harrier.isAccountRegistered(true, phone).blockingGet().result.bandId)
    }
}
