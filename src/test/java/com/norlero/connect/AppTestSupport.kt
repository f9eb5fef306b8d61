package com.norlero.connect

import android.os.Looper
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.stubs.backend.Backend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** The backend stand-in the app talks to in tests, started once per test JVM. */
object TestServer {
    val backend: Backend by lazy { Backend().start().also { System.setProperty("connect.api.url", it.url) } }

    /** The last verification code the stand-in "sent" to [phone]. */
    fun codeFor(phone: String) =
        backend.log.last { it.startsWith("verification code for") && it.contains(" $phone:") }.substringAfterLast(": ")
}

/** Runs [block] with the app pointed at a port that was just bound and freed again, so nothing answers there. */
fun <T> withServerUnreachable(block: () -> T): T {
    val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val server = System.getProperty("connect.api.url")
    System.setProperty("connect.api.url", "http://127.0.0.1:$closed/api.php")
    try {
        return block()
    } finally {
        System.setProperty("connect.api.url", server)
    }
}

private var phoneCounter = (System.nanoTime() / 1000 % 100000).toInt()

/** A fresh valid US number, so accounts of different tests never meet on the stand-in. */
fun newPhone() = "+1650555" + (phoneCounter++ % 10000).toString().padStart(4, '0')

/** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Registers and verifies an account on the stand-in through Harrier, stores it the way the
 * onboarding's code screen does, and starts the app again so it comes up signed up.
 */
fun signUp(wearer: Boolean, name: String = if (wearer) "Wendy" else "Mona", phone: String = newPhone(), bandId: String? = null): String {
    TestServer.backend
    Persistency.isWearerProfile = wearer
    Persistency.profileName = name
    Persistency.profilePhone = phone
    Persistency.profilePhoneCountry = "1"
    val secret = if (wearer) {
        Harrier.registerWearer(name, phone, bandId!!).blockingGet()
        Harrier.verifyWearerAccount(phone, TestServer.codeFor(phone)).blockingGet().result.secretKey
    } else {
        Harrier.registerMonitor(name, phone).blockingGet()
        Harrier.verifyMonitorAccount(phone, TestServer.codeFor(phone)).blockingGet().result.secretKey
    }
    Persistency.secretKey = secret
    Persistency.setSignUpFinished()
    restartApp()
    return phone
}

/** Runs ConnectApp.onCreate again, as a new process start would with what is stored now. */
fun restartApp() {
    (RuntimeEnvironment.getApplication() as ConnectApp).onCreate()
}
