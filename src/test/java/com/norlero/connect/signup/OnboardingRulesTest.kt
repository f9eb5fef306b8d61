/*
 * Checks four onboarding rules, each test starting the app anew. A wrong code leaves the user on
 * the code screen with the generic error and sign-up unfinished. The order of screens after
 * welcome depends only on the stored profile. A denied location request starts no Bluetooth LE
 * scan. A pending repair sends a wearer to the scan screen, but a monitor to the main screen.
 */
package com.norlero.connect.signup

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.bluelinelabs.conductor.Controller
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.onboarding.OnboardingAddConnectionsController
import com.norlero.connect.ui.onboarding.OnboardingController
import com.norlero.connect.ui.onboarding.OnboardingNameController
import com.norlero.connect.ui.onboarding.OnboardingPhoneController
import com.norlero.connect.ui.onboarding.OnboardingPhoneValidationController
import com.norlero.connect.ui.onboarding.OnboardingScanController
import com.norlero.connect.ui.onboarding.OnboardingWelcomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingRulesTest {
    @Test
    fun wrongCodeKeepsTheUserOnTheCodeScreenWithTheError() {
        val phone = newPhone()
        TestServer.backend
        val app = launchApp()
        app.enterNameAndPhone(wearer = false, name = "Mona", phone = phone)
        app.shows<OnboardingPhoneValidationController>()
        // Adds one modulo 10000 and pads the result back to four digits, so the result is always a
        // different four-digit code: "0999" gives "1000" and "9999" gives "0000".
        val wrong = ((TestServer.codeFor(phone).toInt() + 1) % 10000).toString().padStart(4, '0')
        app.enterCode(phone, wrong)
        val error = RuntimeEnvironment.getApplication().getString(R.string.something_went_wrong)
        // The error arrives as a dialog whose content is the something_went_wrong string.
        idleUntil { shownDialog()?.contentView?.text.toString() == error }
        app.shows<OnboardingPhoneValidationController>()
        assertFalse(Persistency.isSignUpFinished)
    }

    @Test
    fun nextPhaseFollowsTheProfile() {
        // Runs once as a monitor and once as a wearer, with a fresh launch each time.
        for (wearer in listOf(false, true)) {
            val app = launchApp()
            app.shows<OnboardingWelcomeController>()
            // Sets the profile directly instead of through the welcome buttons, so only the stored
            // flag can steer showNextScreen.
            Persistency.isWearerProfile = wearer
            // Calls showNextScreen on whatever onboarding controller is on top, five times, and
            // records each screen reached; the fifth call reaches the main screen.
            val seen = (1..5).map {
                (app.router.backstack.last().controller() as OnboardingController).showNextScreen()
                app.shows<Controller>()::class.java
            }
            // A wearer scans for a band before the code screen; a monitor goes from the code
            // screen to adding connections.
            val middle = if (wearer) listOf(OnboardingScanController::class.java, OnboardingPhoneValidationController::class.java)
            else listOf(OnboardingPhoneValidationController::class.java, OnboardingAddConnectionsController::class.java)
            assertEquals(listOf(OnboardingNameController::class.java, OnboardingPhoneController::class.java) + middle + MainController::class.java, seen)
        }
    }

    @Test
    fun deniedLocationStartsNoScan() {
        // With askLocation true, fine location is not granted beforehand, so the scan screen has
        // to ask for it.
        wearerPhone(askLocation = true)
        TestServer.backend
        val app = launchApp()
        app.enterNameAndPhone(wearer = true, name = "Wendy", phone = newPhone())
        app.shows<OnboardingScanController>()
        // Besides denying, allowLocation asserts that fine location was the only permission asked
        // for.
        app.allowLocation(granted = false)
        // Runs everything the denial posted, so a scan started in reaction to it would already be
        // registered.
        shadowOf(Looper.getMainLooper()).idle()
        // No callbacks on the shadow LE scanner means no scan was ever started.
        assertEquals(emptySet<Any>(), shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks)
    }

    @Test
    fun needsRepairingSendsAWearerToScanButNotAMonitor() {
        // A wearer signed up with a band and then marked as needing repair starts on the scan
        // screen.
        signUp(wearer = true, bandId = "4E4C00000000B009")
        Persistency.setNeedsRepairing(true)
        launchApp().shows<OnboardingScanController>()
        // The same flag on a monitor account is ignored, and the app opens on the main screen.
        signUp(wearer = false)
        Persistency.setNeedsRepairing(true)
        launchApp().shows<MainController>()
    }
}
