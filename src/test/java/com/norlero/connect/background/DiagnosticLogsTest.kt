/*
 * Checks that the app writes Timber lines into connect.log in its files directory, and that a log
 * request the backend attaches to its next status reply makes the app upload that file as one
 * report. A push with update_type 0 starts the status update that carries the request. A second
 * request made at once produces no second report.
 */
package com.norlero.connect.background

import com.norlero.connect.TestServer
import com.norlero.connect.idleUntil
import com.norlero.connect.signUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticLogsTest {

    @Test
    fun serverAskedLogsArriveWithTheLogFile() {
        phoneBattery()
        val phone = signUp(wearer = false)
        Timber.tag("Probe").i("line number 42")
        // The file is read straight from disk to check the format the app writes for each line,
        // the level letter and tag before the message.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "connect.log").readText()
        assertTrue(file.contains("I/Probe: line number 42\n"))

        // The request is picked up only when the next status update goes out, so it has to be set
        // before the push that starts one.
        TestServer.backend.askOnNextStatus(phone, logs = true, forceSendToken = null)
        push("update_type" to 0, "id" to 1)
        idleUntil { TestServer.backend.logsOf(phone).isNotEmpty() }
        val report = TestServer.backend.logsOf(phone).single()
        assertTrue(report.startsWith("Technical Report:      START\n"))
        assertTrue(report.contains("I/Probe: line number 42\n"))

        // Asked again at once: logs go out at most every 5 s
        TestServer.backend.askOnNextStatus(phone, logs = true, forceSendToken = null)
        // Lines logged before this point are skipped, so the wait below can only be met by the
        // status update that the second push starts.
        val mark = serverLog().size
        push("update_type" to 0, "id" to 2)
        idleUntil { serverLog(mark).any { it.startsWith("connect.status_update") } }
        // The status update can arrive before the upload would, so the pause gives a second report
        // time to show up before the count is checked.
        Thread.sleep(500)
        assertEquals(1, TestServer.backend.logsOf(phone).size)
    }
}
