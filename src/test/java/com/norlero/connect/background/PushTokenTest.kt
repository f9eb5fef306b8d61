/*
 * Checks that a monitor's push token reaches the backend once after sign-up and not again when the
 * app is relaunched and handles a push. It is posted again only after the backend sets
 * forceSendToken on its next status reply.
 */
package com.norlero.connect.background

import com.google.firebase.iid.FirebaseInstanceId
import com.norlero.connect.TestServer
import com.norlero.connect.help.launchApp
import com.norlero.connect.idleUntil
import com.norlero.connect.signUp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    @Test
    fun tokenIsPostedOnceAfterSignUpAndAgainWhenTheServerAsks() {
        phoneBattery()
        val phone = signUp(wearer = false)
        // Counts only this phone's token posts, since the backend log holds every call.
        fun posts() = serverLog().count { it.startsWith("connect.push_token by monitor $phone") }
        launchApp()
        idleUntil { posts() == 1 }
        // The token stored by the backend must be the one FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().token, TestServer.backend.pushTokenOf(phone))

        val mark = serverLog().size
        launchApp()
        push("update_type" to 0, "id" to 1)
        idleUntil { serverLog(mark).any { it.startsWith("connect.status_update") } }
        // Waiting for the status update alone isn't enough, so the pause gives a repeated token
        // post time to appear before the count of one is checked.
        Thread.sleep(500)
        assertEquals(1, posts())

        TestServer.backend.askOnNextStatus(phone, logs = null, forceSendToken = true)
        push("update_type" to 0, "id" to 2)
        idleUntil { posts() == 2 }
    }
}
