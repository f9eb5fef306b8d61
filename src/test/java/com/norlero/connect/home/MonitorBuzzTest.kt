/*
 * A monitor taps buzz on a wearer's page. The test waits until the server's log shows the buzz
 * sent by that monitor as ok. It then reads the wearer's chat events under the wearer's key and
 * expects exactly one buzz, carrying the monitor's sign-up name.
 */
package com.norlero.connect.home

import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.chat.model.Buzz
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitorBuzzTest {

    @Test
    fun monitorBuzzesAWearerWhoSeesItInTheChat() {
        val monitor = newPhone()
        val ann = OtherWearer("Ann")
        ann.connect(monitor)
        signUp(wearer = false, name = "Mona", phone = monitor)
        val activity = startMain()
        idleUntil { activity.pages().singleOrNull()?.text(R.id.home_txt_name) == "Ann" }
        activity.pages().single().tap(R.id.buzz_button)
        // Matches the log line by prefix, so later text on the same line does not matter.
        idleUntil { TestServer.backend.log.any { it.startsWith("connect.send_buzz by monitor $monitor -> ok") } }
        // Chat events are read as the wearer, so the call runs under the wearer's key.
        val buzzes = ann.act { Harrier.getChatEventsWearer(ann.band).blockingGet().result.events.filterIsInstance<Buzz>() }
        assertEquals("Mona", buzzes.single().senderName)
    }
}
