/*
 * Runs a monitor to the code screen, resends the code once with the server up and once with it
 * unreachable, and checks the dialog shown in each case. The code in force after the resends
 * completes sign-up. Connect on the add-connections screen then opens AddConnection on top of the
 * main screen, with the onboarding screens gone from the back stack.
 */
package com.norlero.connect.signup

import com.afollestad.materialdialogs.MaterialDialog
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.withServerUnreachable
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.addconnection.AddConnectionController
import com.norlero.connect.ui.onboarding.OnboardingAddConnectionsController
import com.norlero.connect.ui.onboarding.OnboardingPhoneValidationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResendCodeTest {
    /**
     * Reads a dialog's content text; throws if the dialog has no content view.
     */
    private fun MaterialDialog.text() = contentView!!.text.toString()

    @Test
    fun resentCodeSignsTheMonitorUpAndConnectOpensAddConnection() {
        val phone = newPhone()
        TestServer.backend
        val app = launchApp()
        app.enterNameAndPhone(wearer = false, name = "Mona", phone = phone)
        val screen = app.shows<OnboardingPhoneValidationController>()
        // Kept so the test can check later that the resend replaced it.
        val first = TestServer.codeFor(phone)
        val res = RuntimeEnvironment.getApplication().resources

        screen.click(R.id.onboard_btn_resend)
        idleUntil { shownDialog()?.text() == res.getString(R.string.verification_code_resent) }
        // shownDialog picks the last dialog still showing, so dismissing this one keeps it out of
        // the next wait.
        shownDialog()!!.dismiss()
        // Inside this block the resend cannot reach the server, so the error text must show
        // instead.
        withServerUnreachable {
            screen.click(R.id.onboard_btn_resend)
            idleUntil { shownDialog()?.text() == res.getString(R.string.verification_code_resent_error) }
        }

        // The successful resend issued a new code, and enterCode below uses whatever code is
        // current.
        assertNotEquals(first, TestServer.codeFor(phone))
        app.enterCode(phone)
        app.shows<OnboardingAddConnectionsController>().click(R.id.onboard_btn_connect)
        app.shows<AddConnectionController>()
        // The back stack holds just Main and then AddConnection, so no onboarding screen is left
        // to go back to.
        assertEquals(listOf(MainController::class.java, AddConnectionController::class.java), app.router.backstack.map { it.controller()::class.java })
    }
}
