package com.norlero.connect.background

import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.norlero.connect.TestServer
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.push.PushService
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import io.reactivex.Flowable
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Delivers a push with these data fields to the app's PushService, as Firebase does. */
fun push(vararg data: Pair<String, Any>) {
    val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value.toString()) } }
    Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
}

/** The battery broadcast a phone always holds (status updates read it). */
fun phoneBattery() {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
}

/** Lines the stand-in logged after [mark] lines. */
fun serverLog(mark: Int = 0) = TestServer.backend.log.drop(mark)

/** The first value [source] gives, running the main looper meanwhile. */
fun <T> first(source: Flowable<T>, condition: (T) -> Boolean = { true }): T {
    var value: T? = null
    val subscription = source.filter(condition).subscribe { value = it }
    idleUntil { value != null }
    subscription.dispose()
    return value!!
}

/**
 * Signs the app up as a monitor whom a wearer (registered on the stand-in) has added; returns the wearer's band id,
 * secret and user id.
 */
fun monitorOfAWearer(): Triple<String, String, Long> {
    phoneBattery()
    TestServer.backend
    val monitorPhone = newPhone()
    val wearerPhone = newPhone()
    val band = "BAND" + wearerPhone.takeLast(6)
    Harrier.registerWearer("Wendy", wearerPhone, band).blockingGet()
    val secret = Harrier.verifyWearerAccount(wearerPhone, TestServer.codeFor(wearerPhone)).blockingGet().result.secretKey
    Persistency.secretKey = secret
    Harrier.addMonitor(band, monitorPhone, "Mona").blockingGet()
    signUp(wearer = false, phone = monitorPhone)
    val wearers = StandAloneContext.resolve(ConnectionRepository::class.java).getWearerConnections()
    return Triple(band, secret, first(wearers) { it.isNotEmpty() }.single().userId)
}
