/*
 * Drives a new monitor (the welcome screen's "no") through the welcome, name, phone, code and
 * add-connections screens to the main screen, then checks the result in the app and on the server.
 * Along the way it checks that the name and phone buttons stay off for unusable input, that the
 * code screen shows the number formatted, and that a double tap on the phone screen produces
 * exactly one verification code. Each step waits, through shows, until the expected controller is
 * on top and attached.
 */
package com.norlero.connect.signup

import android.view.View
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.onboarding.OnboardingAddConnectionsController
import com.norlero.connect.ui.onboarding.OnboardingNameController
import com.norlero.connect.ui.onboarding.OnboardingPhoneController
import com.norlero.connect.ui.onboarding.OnboardingPhoneValidationController
import com.norlero.connect.ui.onboarding.OnboardingWelcomeController
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitorSignUpTest {
    @Test
    fun newMonitorSignsUpAndSkipsToTheMainScreen() {
        val phone = newPhone()
        TestServer.backend
        val app = launchApp()
        app.shows<OnboardingWelcomeController>().click(R.id.welcome_no)
        app.shows<OnboardingNameController>().apply {
            // The agree button starts disabled, and a name of only spaces must not enable it.
            assertFalse(enabled(R.id.onboard_btn_agree))
            type(R.id.onboard_name_edit, "  ")
            assertFalse(enabled(R.id.onboard_btn_agree))
            type(R.id.onboard_name_edit, "Mona")
            click(R.id.onboard_btn_agree)
        }
        app.shows<OnboardingPhoneController>().apply {
            find<CountryCodePicker>(R.id.onboard_ccp).setCountryForNameCode("US")
            // Six digits are fewer than a US number has, so next must stay disabled.
            type(R.id.onboard_edit_phone, "650555")
            assertFalse(enabled(R.id.onboard_btn_next))
            // newPhone numbers carry a +1 prefix, so "+16505551234" is typed as "6505551234".
            type(R.id.onboard_edit_phone, phone.removePrefix("+1"))
            // A second tap while the registration runs registers nothing more
            find<View>(R.id.onboard_btn_next).performClick()
            // click idles the main looper after its tap, but the raw performClick above does not,
            // so both taps arrive before any queued registration work runs.
            click(R.id.onboard_btn_next)
        }
        val code = app.shows<OnboardingPhoneValidationController>()
        // The number is shown in US format: for "+16505551234" the text ends "(650) 555-1234".
        assertEquals("We sent you a code at (650) 555-${phone.takeLast(4)}", code.find<TextView>(R.id.onboard_txt_digit_code).text.toString())
        app.enterCode(phone)

        app.shows<OnboardingAddConnectionsController>()
        assertTrue(Persistency.isSignUpFinished)
        // Waits until the server holds a push token for this phone, before the test leaves
        // onboarding.
        idleUntil { TestServer.backend.pushTokenOf(phone) != null }
        app.shows<OnboardingAddConnectionsController>().click(R.id.onboard_btn_skip)
        app.shows<MainController>()
        // A back stack of size one means the main screen replaced the onboarding screens rather
        // than being pushed on top of them.
        assertEquals(1, app.router.backstackSize)
        assertEquals(AccountState.VERIFIED, Harrier.isAccountRegistered(false, phone).blockingGet().result.state)
        // Counts the server log lines for codes sent to this monitor; one line proves the second
        // tap registered nothing more.
        assertEquals(1, TestServer.backend.log.count { it.startsWith("verification code for monitor $phone") })
    }
}
