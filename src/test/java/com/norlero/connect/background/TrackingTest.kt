/*
 * Checks how a signed-up wearer sends status updates. A periodic UserTrackingJob (job 1) runs
 * every 15 minutes and reports the last GPS fix. Bluetooth state broadcasts produce BluetoothOff
 * and BluetoothOn updates. A pending panic schedules a fast job (job 2) that reschedules itself
 * after each run until the alert is cleared. Jobs are run by hand through run, and each result is
 * read from the backend's last recorded status for the phone.
 */
package com.norlero.connect.background

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.gson.JsonObject
import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.tracking.UserTrackingJob
import com.norlero.connect.features.wearer.WearerManager
import com.norlero.connect.idleUntil
import com.norlero.connect.signUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingTest : KoinComponent {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs = app.getSystemService(JobScheduler::class.java)!!

    /** Runs the scheduled job [id] as the system does when it is due. */
    private fun run(info: JobInfo) {
        // JobParameters carries only the job's id and extras; every other argument is null, zero
        // or false.
        val params = JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null)
        // onStartJob must return true, meaning the job keeps working after the call returns and
        // will send its update asynchronously.
        assertTrue(Robolectric.buildService(UserTrackingJob::class.java).create().bind().get().onStartJob(params))
    }

    private fun status(phone: String, type: StatusUpdateType, after: Int): JsonObject {
        // Both checks are needed. The log check requires a status update after the mark, so an
        // older status of the same type can't satisfy the wait.
        idleUntil { serverLog(after).any { it.startsWith("connect.status_update") } && TestServer.backend.lastStatus(phone)?.get("alert")?.asInt == type.value }
        return TestServer.backend.lastStatus(phone)!!
    }

    @Test
    fun wearerSendsStatusUpdatesWithItsLocation() {
        // Location permission is granted before sign-up, so the tracking code can read the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        phoneBattery()
        val phone = signUp(wearer = true, bandId = "BAND-2")
        Persistency.bandSerial = "BAND-2"
        // The periodic job is scheduled a minute after the start and sends the last fix
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4 })

        // Advancing the main looper by one minute runs the delayed scheduling of the periodic job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val periodic = jobs.getPendingJob(1)!!
        // 15 * 60_000 = 900,000 ms, a 15-minute interval.
        assertEquals(15 * 60_000L, periodic.intervalMillis)
        var mark = serverLog().size
        run(periodic)
        val general = status(phone, StatusUpdateType.GeneralUpdate, mark)
        assertEquals("52.5" to "13.4", general["lat"].asString to general["lng"].asString)

        // Bluetooth off and on again
        mark = serverLog().size
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        status(phone, StatusUpdateType.BluetoothOff, mark)
        mark = serverLog().size
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        status(phone, StatusUpdateType.BluetoothOn, mark)

        // A pending panic turns on the fast updates, which reschedule themselves until the alert is cancelled
        val me = get<WearerManager>().getWearer(0)!!
        Harrier.statusUpdateWearer(StatusUpdateType.Panic).blockingGet()
        // Syncing the alerts brings the panic in as a pending alert, which is what schedules job
        // 2.
        get<AlertRepository>().syncAlertsAsync(0)
        idleUntil { jobs.getPendingJob(2) != null }
        assertEquals(30_000L, jobs.getPendingJob(2)!!.minLatencyMillis)
        // The pending job is cancelled before it runs, so a job 2 that is pending afterwards can
        // only be one the run scheduled itself; the return value says whether it did.
        fun runFast(): Boolean {
            val fast = jobs.getPendingJob(2)!!
            jobs.cancel(2)
            mark = serverLog().size
            run(fast)
            status(phone, StatusUpdateType.GeneralUpdate, mark)
            return jobs.getPendingJob(2) != null
        }
        assertTrue(runFast())
        val alerts = get<AlertRepository>()
        // Cancels the panic that is still pending locally.
        alerts.cancelOrClearAlert(first(alerts.getLatestPendingLocalAlert(0)) { it.value != null }.value!!).blockingAwait()
        // Waits until the wearer record shows no alert, so the next fast run sees it cleared and
        // does not reschedule.
        first(me) { it.alert == null }
        assertFalse(runFast())
    }
}
