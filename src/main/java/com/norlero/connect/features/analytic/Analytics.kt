package com.norlero.connect.features.analytic

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.flurry.android.FlurryAgent
import java.util.HashMap

object Analytics {
    /**
     * Sends each event to both Answers and Flurry with the same name, id and type.
     */
    fun logEvent(event: Event) {
        // Crashlytics
        val answers = Answers.getInstance()
        val event1 = ContentViewEvent()
        // A null attrs map sends only the content fields.
        event.attrs?.let { attrs ->
            attrs.forEach { (t, u) ->
                event1.putCustomAttribute(t, u)
            }
        }
        event1.putContentId(event.contentId.toString())
        event1.putContentName(event.name)
        event1.putContentType(event.contentType)
        answers.logContentView(event1)

        // Flurry
        val eventName = event.name
        val eventsParams = HashMap<String, String>()
        event.attrs?.let { attrs ->
            attrs.forEach { (t, u) ->
                eventsParams.put(t, u)
            }
        }

        // Put after the custom attrs, so these three keys overwrite any attr of the same name.
        eventsParams.put("contentId", event.contentId.toString())
        eventsParams.put("contentName", event.name)
        eventsParams.put("contentType", event.contentType)
        FlurryAgent.logEvent(eventName, eventsParams)
    }
}
