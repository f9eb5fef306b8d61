package com.norlero.connect.signup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.TestServer
import com.norlero.connect.band.TestClock
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.stubs.band.Band
import com.norlero.connect.ui.onboarding.OnboardingScanController
import com.norlero.connect.idleUntil
import com.norlero.connect.ui.onboarding.OnboardingNameController
import com.norlero.connect.ui.onboarding.OnboardingPhoneController
import com.norlero.connect.ui.onboarding.OnboardingPhoneValidationController
import com.norlero.connect.ui.onboarding.OnboardingWelcomeController
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.router get() = MainActivity::class.java.getDeclaredField("router").apply { isAccessible = true }.get(this) as Router

/** The controller on top of the root router once it is attached, after idling the main looper. */
inline fun <reified T : Controller> MainActivity.shows(): T {
    try {
        idleUntil { router.backstack.lastOrNull()?.controller().let { it is T && it.isAttached } }
    } catch (e: AssertionError) {
        throw AssertionError("${T::class.java.simpleName} not shown: ${router.backstack.map { it.controller() }}")
    }
    return router.backstack.last().controller() as T
}

fun <T : View> Controller.find(id: Int): T = view!!.findViewById<T>(id)!!

fun Controller.click(id: Int) {
    find<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Controller.type(id: Int, text: String) = find<EditText>(id).setText(text)

fun Controller.enabled(id: Int) = find<View>(id).isEnabled

/** The last MaterialDialog shown that is still showing, if any. */
fun shownDialog() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing }

/** Welcome (yes for a wearer), name and phone screens, as a new user goes through them; [phone] is +1 650 555 xxxx. */
fun MainActivity.enterNameAndPhone(wearer: Boolean, name: String, phone: String) {
    shows<OnboardingWelcomeController>().click(if (wearer) R.id.welcome_yes else R.id.welcome_no)
    shows<OnboardingNameController>().apply { type(R.id.onboard_name_edit, name); click(R.id.onboard_btn_agree) }
    shows<OnboardingPhoneController>().apply {
        find<CountryCodePicker>(R.id.onboard_ccp).setCountryForNameCode("US")
        type(R.id.onboard_edit_phone, phone.removePrefix("+1"))
        click(R.id.onboard_btn_next)
    }
}

/** Enters the code the server logged for [phone] on the code screen. */
fun MainActivity.enterCode(phone: String, code: String? = null) = shows<OnboardingPhoneValidationController>().apply {
    type(R.id.onboard_edit_code, code ?: TestServer.codeFor(phone))
    click(R.id.onboard_btn_next)
}

/** The phone as a wearer's needs it: battery at 80 %, Bluetooth [bluetooth], location granted unless [askLocation]. */
fun wearerPhone(bluetooth: Boolean = true, askLocation: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    if (!askLocation) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    Band.phoneBluetooth(bluetooth)
}

/** Allows (or with [granted] false denies) the location access the app asked for, as the system's permission screen answers. */
fun MainActivity.allowLocation(granted: Boolean = true) {
    val ask = shadowOf(this).nextStartedActivityForResult
    val asked = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.toList())
    if (granted) shadowOf(application).grantPermissions(*asked)
    shadowOf(this).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
}

/** Lets the scan screen find [bands] with their UBINs and its 15 s scan end. */
fun OnboardingScanController.find(clock: TestClock, vararg bands: Band) {
    idleUntil { presenter.state.readyBands.filter { it.friendlyName != null }.map { it.serialNumber }.containsAll(bands.map { it.serial }) }
    clock.advance(15)
}

fun ubinOf(band: Band) = Harrier.ubinLookup(band.serial).blockingGet().result.ubin
