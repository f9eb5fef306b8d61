package com.norlero.connect.band

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.norlero.connect.TestServer
import com.norlero.connect.features.wearer.Wearer
import com.norlero.connect.features.wearer.WearerManager
import com.norlero.connect.idleUntil
import com.norlero.connect.signUp
import com.norlero.connect.stubs.band.Band
import com.norlero.connect.ui.scan.ScanPresenter
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.rules.ExternalResource
import org.koin.standalone.StandAloneContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The app's computation timers (alert delay, debounces, BLE timeouts) run only when the test advances them. */
class TestClock : ExternalResource() {
    private val scheduler = TestScheduler()

    override fun before() {
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    }

    override fun after() {
        RxJavaPlugins.setComputationSchedulerHandler(null)
    }

    fun advance(seconds: Long) {
        scheduler.advanceTimeBy(seconds, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * A signed-up wearer with the app in the foreground, Bluetooth on and the phone at 80 % pairs a stand-in band by
 * scanning, as the scan screen does, and the band-in-range update reaches the server. Returns the band and the
 * wearer as home shows it.
 */
fun pairedBand(clock: TestClock, firmware: String? = null): Pair<Band, () -> Wearer> {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    Band.phoneBluetooth(true)
    val band = Band()
    if (firmware != null) band.firmware = firmware
    val phone = signUp(wearer = true, bandId = band.serial)
    var me = Wearer()
    StandAloneContext.resolve(WearerManager::class.java).getWearer(0)!!.subscribe { me = it }
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
    val scan = ScanPresenter()
    scan.startScan()
    idleUntil { scan.state.readyBands.any { it.friendlyName != null } }
    scan.selectBand(scan.state.readyBands.single())
    idleUntil { scan.state.pairedBand != null }
    scan.destroy()
    idleUntil { clock.advance(1); TestServer.backend.log.any { it.startsWith("connect.status_update by wearer $phone") } }
    return band to { me }
}
