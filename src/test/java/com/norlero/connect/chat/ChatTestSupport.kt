/*
 * Helpers shared by the chat tests, built around Persistency holding the identity the app acts as.
 * account() signs up a new account, leaving its band serial and secret in Persistency. The account
 * made last is therefore the one the app runs as, and Account.act briefly swaps in another
 * account's credentials to call the server on its behalf. startMain and push bring up MainActivity
 * and Conductor controllers. dialog, click and pick drive MaterialDialogs, findViewWithTextIn
 * finds list rows by text, and PhoneContacts serves fixed device contacts. Waiting is done with
 * idleUntil polling.
 */
package com.norlero.connect.chat

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.os.BatteryManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.idleUntil
import com.norlero.connect.newPhone
import com.norlero.connect.signUp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.time.Duration

/** An account on the stand-in that a test can act as, besides the one the app is signed up with. */
class Account(val wearer: Boolean, val name: String, val phone: String, val bandId: String?, val secret: String) {
    /** Runs [block] with this account's credentials in place of the app's, then puts them back. */
    fun <T> act(block: () -> T): T {
        // The list is read back by index in the finally block, so its order must match the order
        // of the restores.
        val saved = listOf(Persistency.isWearerProfile, Persistency.profilePhone, Persistency.profileName, Persistency.bandSerial, Persistency.secretKey)
        Persistency.isWearerProfile = wearer
        Persistency.profilePhone = phone
        Persistency.profileName = name
        Persistency.bandSerial = bandId
        Persistency.secretKey = secret
        // The restore runs in finally, so a call that throws while acting as another account does
        // not leave the app signed in as that account.
        try {
            return block()
        } finally {
            Persistency.isWearerProfile = saved[0] as Boolean
            Persistency.profilePhone = saved[1] as String
            Persistency.profileName = saved[2] as String
            Persistency.bandSerial = saved[3] as String?
            Persistency.secretKey = saved[4] as String?
        }
    }
}

/** Signs the app up as a new account (see signUp) and returns it; a wearer's band is stored as pairing does. */
fun account(wearer: Boolean, name: String = if (wearer) "Wendy" else "Mona"): Account {
    val phone = newPhone()
    // Takes the last six characters of the phone, so a phone ending 550123 gives the band
    // BAND550123.
    val bandId = if (wearer) "BAND" + phone.takeLast(6) else null
    signUp(wearer, name, phone, bandId)
    // The battery broadcast a device always holds (status updates read it)
    RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    // Numbers typed without a country code are then read as +1 numbers, which is what the contact
    // tests expect.
    Persistency.profilePhoneCountry = "1"
    Persistency.bandSerial = bandId
    // Reads the secret that signUp stored; it fails at once if none was stored. act later swaps
    // this secret back in.
    return Account(wearer, name, phone, bandId, Persistency.secretKey!!)
}

/**
 * setup() takes the activity through create, start and resume, so its views exist when this
 * returns.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Used both to push controllers and to read the back stack, so every call has to reach the router
 * already attached to this container.
 */
fun MainActivity.router(): Router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controller_container)!!, null)

fun MainActivity.push(controller: Controller) {
    router().pushController(RouterTransaction.with(controller))
    // Waits until the controller has inflated its view, so callers can look up views in it right
    // after the push.
    idleUntil { controller.view != null }
}

/** The dialog shown last of those still showing, once there is one; the clock runs on, for dialogs shown after a delay. */
fun dialog(): MaterialDialog {
    // Dismissed dialogs stay in the shadow's list, so only dialogs still showing are considered.
    // The as? cast gives null for dialogs of other kinds, which keeps the wait going.
    val showing = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? MaterialDialog }
    idleUntil {
        // Advances the main looper 100 ms on each try, so dialogs posted with a delay eventually
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        showing() != null
    }
    return showing()!!
}

fun MaterialDialog.click(action: DialogAction = DialogAction.POSITIVE) {
    // Fails the test instead of clicking a button the dialog has disabled, such as the positive
    // button while input is invalid.
    assertTrue(getActionButton(action).isEnabled)
    getActionButton(action).performClick()
}

/**
 * Fails for dialogs that have no content text.
 */
val MaterialDialog.text get() = contentView!!.text.toString()

/** The phone's contacts as the contacts provider serves them, one row per number, sorted by name. */
class PhoneContacts : ContentProvider() {
    // Ignores the projection, selection and sort order, so every query returns both columns for
    // all rows. sortedBy is stable, so rows with the same name keep the order in which they were
    // installed.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { rows.sortedBy { it.first }.forEach { addRow(arrayOf(it.first, it.second)) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    // The provider is read-only: inserts return null, and deletes and updates change nothing and
    // report 0 rows.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Kept in the companion so that install can fill the rows before Robolectric creates the
         * provider instance that reads them.
         */
        val rows = mutableListOf<Pair<String, String>>()

        fun install(vararg contacts: Pair<String, String>) {
            rows.clear()
            rows.addAll(contacts)
            // Registers the provider under the contacts authority, so content resolver queries for
            // contact URIs reach it.
            Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        }
    }
}

/** Clicks the item [text] of a list dialog. */
fun MaterialDialog.pick(text: String) {
    val list = recyclerView
    // Waits for the row, since list dialogs can fill their items after they are shown.
    idleUntil { list.findViewWithTextIn(text) != null }
    list.findViewWithTextIn(text)!!.performClick()
}

fun View.findViewWithTextIn(text: String): View? {
    val found = ArrayList<View>()
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // findViewsWithText matches any text containing the search text, ignoring case, so "Sam" would
    // also match "Samuel". From the first match it climbs to the ancestor whose parent is a
    // RecyclerView, which is the whole row, so clicks reach the row's listener. If there is no
    // such ancestor, the match itself is returned.
    return found.firstOrNull()?.let { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } ?: v }
}

fun ViewGroup.text(id: Int): String = findViewById<android.widget.TextView>(id)!!.text.toString()

fun MainActivity.view(id: Int): View = findViewById<View>(id)!!

/**
 * After this, permission checks for the contacts pass without a request being shown.
 */
fun grantContacts() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)

/** "Not listed?", the number and the name typed in their dialogs. */
fun MainActivity.addManually(phone: String, name: String) {
    view(R.id.addconnection_not_listed_button).performClick()
    val phoneDialog = dialog()
    val number = phoneDialog.customView!!.findViewById<EditText>(R.id.ccp_edit)!!
    // Drops the first two characters of the number and then one more digit. The test checks that
    // this shortened number keeps the positive button disabled before the full number is typed.
    number.setText(phone.drop(2).dropLast(1))
    assertEquals(false, phoneDialog.getActionButton(DialogAction.POSITIVE).isEnabled)
    number.setText(phone.drop(2))
    phoneDialog.click()
    // The phone dialog can still be the last one showing for a moment, so this waits until a
    // different dialog appears.
    idleUntil { dialog() !== phoneDialog }
    val nameDialog = dialog()
    val nameField = nameDialog.customView!!.findViewById<EditText>(R.id.manual_name_edit)!!
    // A name of blank spaces must also keep the dialog's positive button disabled.
    nameField.setText("  ")
    assertEquals(false, nameDialog.getActionButton(DialogAction.POSITIVE).isEnabled)
    nameField.setText(name)
    nameDialog.click()
}

