package com.norlero.connect.api

import android.content.Context
import android.net.ConnectivityManager
import com.norlero.connect.TestServer
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.NetQueue
import com.norlero.connect.features.api.exception.EnqueuedWhenNoConnectionError
import com.norlero.connect.idleUntil
import com.norlero.connect.restartApp
import com.norlero.connect.signUp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetQueueTest {
    private val clock = TestScheduler().also { s -> RxJavaPlugins.setComputationSchedulerHandler { s } }
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val online = connectivity.activeNetworkInfo
    private val network = connectivity.activeNetwork!!
    private val store = app.getSharedPreferences("netqueue", Context.MODE_PRIVATE)

    @After
    fun tearDown() = RxJavaPlugins.setComputationSchedulerHandler(null)

    /** Tells the app's network callbacks what the system would; the queue waits 2 s for a stable link. */
    private fun setNetwork(on: Boolean) {
        shadowOf(connectivity).setActiveNetworkInfo(if (on) online else null)
        shadowOf(connectivity).networkCallbacks.forEach { if (on) it.onAvailable(network) else it.onLost(network) }
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
    }

    @Test
    fun offlineCallsRunInOrderWithTheirRetriesWhenTheNetworkReturnsAlsoAfterARestart() {
        val phone = signUp(wearer = false)
        val calls = { TestServer.backend.log.filter { it.contains(" by monitor $phone") }.map { it.substringBefore(" by ").removePrefix("connect.") } }
        setNetwork(false)
        // Alerts are fetched with 2 retries, a buzz with none; the wearer is not connected, so both fail
        listOf({ Harrier.getLastAlertsMonitor(phone, 999, true) }, { Harrier.sendBuzz(phone, 999) }, { Harrier.sendLogs(phone, null) }).forEach {
            assertTrue(it().test().await().errors()[0] is EnqueuedWhenNoConnectionError)
        }
        idleUntil { store.all.size == 3 }
        val persisted = store.all
        Thread.sleep(300)
        assertEquals(emptyList<String>(), calls())

        setNetwork(true)
        val run = listOf("get_last_alerts", "send_buzz", "log", "get_last_alerts", "get_last_alerts")
        idleUntil { clock.advanceTimeBy(2, TimeUnit.SECONDS); calls().size == 5 && store.all.isEmpty() }
        assertEquals(run, calls())

        // The process ended with the three calls still stored; the new one starts offline and,
        // as Harrier does on its first queued call, builds its queue from the app's storage
        setNetwork(false)
        persisted.forEach { (key, task) -> store.edit().putString(key, task as String).apply() }
        restartApp()
        NetQueue(app)
        setNetwork(true)
        idleUntil { clock.advanceTimeBy(2, TimeUnit.SECONDS); calls().size == 10 && store.all.isEmpty() }
        assertEquals(run + run, calls())
    }
}
