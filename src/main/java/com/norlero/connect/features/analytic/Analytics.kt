/*
 * Sends each event to Crashlytics Answers as a content view and to Flurry as a named event with
 * parameters, copying the same fields to both.
 */
package com.norlero.connect.features.analytic

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.flurry.android.FlurryAgent
import java.util.HashMap

object Analytics {
    fun logEvent(event: Event) {
        // Crashlytics
        val answers = Answers.getInstance()
        // A null attrs map is skipped in both halves; the three content fields are still sent.
        val contentViewEvent = ContentViewEvent()
        event.attrs?.let { attrs ->
            attrs.forEach { (key, value) ->
                contentViewEvent.putCustomAttribute(key, value)
            }
        }
        contentViewEvent.putContentId(event.contentId.toString())
        contentViewEvent.putContentName(event.name)
        contentViewEvent.putContentType(event.contentType)
        answers.logContentView(contentViewEvent)

        // Flurry
        val eventName = event.name
        // Flurry takes a plain string map, so the attrs are copied into a fresh HashMap rather
        // than passed as they are.
        val eventsParams = HashMap<String, String>()
        event.attrs?.let { attrs ->
            attrs.forEach { (key, value) ->
                eventsParams.put(key, value)
            }
        }

        // These puts come after the attrs, so they overwrite any attr with the same key: an attr
        // contentId of x is replaced by the event's number, such as 101.
        eventsParams.put("contentId", event.contentId.toString())
        eventsParams.put("contentName", event.name)
        eventsParams.put("contentType", event.contentType)
        FlurryAgent.logEvent(eventName, eventsParams)
    }
}
