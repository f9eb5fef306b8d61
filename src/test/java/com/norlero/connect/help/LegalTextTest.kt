package com.norlero.connect.help

import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.norlero.connect.MainActivity
import com.norlero.connect.R
import com.norlero.connect.ui.onboarding.OnboardingNameController
import com.norlero.connect.ui.onboarding.TOSPrivacyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalTextTest {

    @Test
    fun termsLinksOfTheNameScreenOpenTheLegalTexts() {
        // The ActivityController is kept, not just the activity, so the started intent can be
        // delivered to the same activity with newIntent.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        activity.findViewById<View>(R.id.welcome_no)!!.performClick()
        val terms = activity.top<OnboardingNameController>().view!!.findViewById<TextView>(R.id.onboard_txt_tos)!!
        // Spans are collected across the whole text, in the order the links appear.
        val links = (terms.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }
        assertEquals(listOf("connect://tos", "connect://privacy"), links.map { it.url })

        for ((link, title) in links.zip(listOf("Terms of Service", "Privacy Policy"))) {
            link.onClick(terms)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
            // Robolectric does not deliver started activities by itself, so the intent is handed
            // to the running activity here.
            app.newIntent(intent)
            val legal = activity.top<TOSPrivacyController>().view!!
            assertEquals(title, legal.findViewById<Toolbar>(R.id.tutorial_toolbar)!!.title)
            // The loaded HTML must contain the title followed by a closing h2 tag, so the heading
            // names the same text.
            assertTrue(shadowOf(legal.findViewById<WebView>(R.id.tutorial_webview)).lastLoadDataWithBaseURL.data.contains("$title</h2>"))
            // Back must return to the name screen, because the next pass clicks a span on the same
            // terms view.
            activity.onBackPressed()
            assertTrue(activity.top<Any>() is OnboardingNameController)
        }
    }
}
