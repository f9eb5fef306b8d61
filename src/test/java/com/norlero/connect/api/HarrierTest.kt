package com.norlero.connect.api

import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.exception.ResponseValidationError
import com.norlero.connect.features.api.exception.UnauthorizedRequestError
import com.norlero.connect.newPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HarrierTest {
    private val phone = newPhone().also { TestServer.backend }

    @Test
    fun monitorVerifiedWithTheSentCodeSignsItsCalls() {
        assertEquals("PENDING", Harrier.registerMonitor("Mona", phone).blockingGet().result.state)
        val secret = Harrier.verifyMonitorAccount(phone, TestServer.codeFor(phone)).blockingGet().result.secretKey
        // Without the secret an authenticated call is refused before it is sent
        assertTrue(Harrier.getSettingsMonitor(phone).test().await().errors()[0] is UnauthorizedRequestError)
        Persistency.setSecretKey(secret) // as the code screen stores it
        val settings = Harrier.getSettingsMonitor(phone).blockingGet()
        assertTrue(settings.authenticated)
        assertEquals(false, settings.result.isAccountDisabled)
    }

    @Test
    fun wrongCodeEndsInValidationError() {
        Harrier.registerWearer("Wendy", phone, "BAND-1").blockingGet()
        val wrong = "%04d".format((TestServer.codeFor(phone).toInt() + 1) % 10000)
        assertTrue(Harrier.verifyWearerAccount(phone, wrong).test().await().errors()[0] is ResponseValidationError)
    }
}
