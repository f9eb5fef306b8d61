package com.norlero.connect.home

import android.app.Dialog
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.ui.helper.HelperController
import com.norlero.connect.ui.helper.HelperResultView
import com.norlero.connect.ui.helper.HelperRowView
import com.norlero.connect.ui.home.HomeAdapter
import com.sun.net.httpserver.HttpServer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

/** A wearer signed up on the stand-in from another phone; the test makes its calls with [act]. */
class OtherWearer(val name: String) {
    val phone = newPhone()
    val band = "4E4C" + phone.takeLast(8).padStart(12, '0')
    private val secret: String

    init {
        // The battery broadcast a device always holds (status updates read it)
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        TestServer.backend
        Harrier.registerWearer(name, phone, band).blockingGet()
        secret = Harrier.verifyWearerAccount(phone, TestServer.codeFor(phone)).blockingGet().result.secretKey
    }

    /** Runs [block] signed with this wearer's key instead of the app's. */
    fun <T> act(block: () -> T): T {
        val own = Persistency.secretKey
        Persistency.secretKey = secret
        try {
            return block()
        } finally {
            Persistency.secretKey = own
        }
    }

    /** Sends a status update from this wearer's phone, as its app does. */
    fun status(type: StatusUpdateType, lat: Double? = null, lng: Double? = null) =
        act { Harrier.statusUpdateWearer(type, latitude = lat, longitude = lng, bandId = band, enqueue = false).blockingGet() }

    /** Adds [monitorPhone] as this wearer's monitor (accepted at once) and returns the wearer's id. */
    fun connect(monitorPhone: String): Long = act {
        Harrier.addMonitor(band, monitorPhone, "Mona").await()
        Harrier.getContactListWearer(band).blockingGet().result.wearerId
    }
}

/** Waits for [this], running the test clock (if any) so that the app's queue sends it. */
fun <T> Single<T>.await(): T {
    val result = toFuture()
    idleUntil { (Schedulers.computation() as? TestScheduler)?.advanceTimeBy(1, TimeUnit.SECONDS); result.isDone }
    return result.get()
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.router(): Router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controller_container)!!, null)

/** The screen on top of the app's router, once it is attached and of type [T]. */
inline fun <reified T : Controller> MainActivity.top(): T {
    idleUntil { (router().backstack.last().controller() as? T)?.isAttached == true }
    return router().backstack.last().controller() as T
}

/** Taps [id] on this page. */
fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

/** The home pages the pager holds now, in their order. */
fun MainActivity.pages(): List<View> =
    (findViewById<ViewPager>(R.id.home_pager)!!.adapter as HomeAdapter).activeViews.sortedBy { it.position }.map { it.container.view }

fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

/** The dialog shown last of those showing that [match], once there is one. */
fun shownDialog(match: (Dialog) -> Boolean = { true }): Dialog {
    val showing = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && match(it) } }
    idleUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        showing() != null
    }
    return showing()!!
}

/** The Material dialog showing whose title or content starts with [text]. */
fun materialDialog(text: String) = shownDialog {
    it is MaterialDialog && (it.titleView?.text?.startsWith(text) == true || it.contentView?.text?.startsWith(text) == true)
} as MaterialDialog

/**
 * The helper's internet check asks http://clients3.google.com/generate_204 (port 80) for a 204, which no outside host
 * answers here. With the JVM's HTTP proxy pointed at this server (as a network's proxy would be; the backend at
 * 127.0.0.1 is not proxied) the request reaches this machine, which answers [code].
 */
object Internet {
    var code = 204
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
            start()
        }
    }

    fun reachable() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${server.address.port}")
    }
}

fun HelperController.checks() = listOf(R.id.helper_internet_row, R.id.helper_bluetooth_row, R.id.helper_connectivity_row, R.id.helper_battery_row)
    .map { view!!.findViewById<HelperRowView>(it)!!.state }

fun HelperController.result() = view!!.findViewById<HelperResultView>(R.id.helper_result_view)!!.state
