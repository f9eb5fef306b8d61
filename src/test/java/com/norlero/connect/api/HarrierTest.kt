/*
 * Checks that an authenticated Harrier call made with no stored secret fails with
 * UnauthorizedRequestError and never reaches the test backend.
 */
package com.norlero.connect.api

import com.norlero.connect.TestServer
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.exception.UnauthorizedRequestError
import com.norlero.connect.newPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HarrierTest {

    @Test
    fun authenticatedCallWithoutAStoredSecretIsRefusedBeforeItIsSent() {
        // Touching TestServer.backend starts the backend if it is not running yet, and the log
        // size taken here is compared after the call.
        val served = TestServer.backend.log.size
        assertTrue(Harrier.getSettingsMonitor(newPhone()).test().await().errors()[0] is UnauthorizedRequestError)
        assertEquals(served, TestServer.backend.log.size)
    }
}
