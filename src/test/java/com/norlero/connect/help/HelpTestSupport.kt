/*
 * Shared Robolectric helpers for the help and settings tests. They launch MainActivity, read its
 * private Conductor router by reflection, and return the controller on top after the main looper
 * has idled. They also read or tap rows of the help and settings lists by their text. read and
 * follow chain these steps: tap a tutorial row, take its web view, then hand URLs straight to the
 * view's client and collect any activity it started.
 */
package com.norlero.connect.help

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.ui.MainController
import com.norlero.connect.ui.help.SettingsController
import com.norlero.connect.ui.help.TutorialController
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * setup() takes the activity through create, start, resume and visible before it is returned.
 */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Reads the private field named "router" by reflection, so the helper depends on that field
 * keeping its name.
 */
val MainActivity.router get() = MainActivity::class.java.getDeclaredField("router").apply { isAccessible = true }.get(this) as Router

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.top(): T {
    // Idling first applies pending main-thread work, such as controller transactions, before the
    // backstack is read. The cast is unchecked, so a wrong T shows up only where the caller uses
    // the result.
    shadowOf(Looper.getMainLooper()).idle()
    return router.backstack.last().controller() as T
}

/** The texts of a help list's rows, "-" for a separator. */
fun View.rows(): List<String> = findViewById<RecyclerView>(R.id.help_recycler)!!.run {
    // A RecyclerView has no child views until it is measured and laid out. The fixed 1000 by 4000
    // frame gives these lists room for their rows, and each row's index among the children then
    // matches its index in the returned list.
    measure(0, 0)
    layout(0, 0, 1000, 4000)
    (0 until childCount).map { (getChildAt(it).findViewById<TextView?>(R.id.help_txt_item) ?: getChildAt(it).findViewById(R.id.version_text))?.text?.toString() ?: "-" }
}

fun View.tapRow(title: String) {
    val list = findViewById<RecyclerView>(R.id.help_recycler)!!
    // The title's position among rows() is also its child index, because both come from the same
    // laid-out children.
    rows().indexOf(title).also { list.getChildAt(it).performClick() }
}

/**
 * Goes through the help action and its Settings row, and returns the settings list for settingRows
 * and tapSetting.
 */
fun MainActivity.openSettings(): RecyclerView {
    findViewById<View>(R.id.action_help)!!.performClick()
    top<MainController>().view!!.tapRow("Settings")
    return top<SettingsController>().view!!.findViewById(R.id.settings_recycler)!!
}

/** Titles and summaries of the settings rows. */
fun RecyclerView.settingRows(): List<String> {
    measure(0, 0)
    layout(0, 0, 1000, 4000)
    return (0 until childCount).map { getChildAt(it) }.map { row ->
        listOfNotNull(row.findViewById<TextView?>(android.R.id.title)?.text, row.findViewById<TextView?>(android.R.id.summary)?.text?.takeIf { it.isNotEmpty() }).joinToString(": ")
    }
}

/**
 * Matches by prefix, so a title finds its row even when a summary follows it.
 */
fun RecyclerView.tapSetting(title: String) = getChildAt(settingRows().indexOfFirst { it.startsWith(title) }).performClick()

/**
 * Tutorial titles in the order the help list shows them.
 */
val tutorials = listOf("Introduction", "Norlero wristband", "Norlero clip", "Alerts", "Adding connections", "Messaging & buzzes")

/** Opens the tutorial [title] of the list on top and returns its page. */
fun MainActivity.read(title: String): WebView {
    top<Controller>().view!!.tapRow(title)
    return top<TutorialController>().view!!.findViewById(R.id.tutorial_webview)!!
}

/** Taps [url] on [page]: the app handles it and returns what it started, if anything. */
fun MainActivity.follow(page: WebView, url: String): Intent? {
    // The assertion requires the client to handle the URL itself. The activity it started is then
    // taken from the shadow, or null if none was started.
    assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url))
    return shadowOf(this).nextStartedActivity
}
