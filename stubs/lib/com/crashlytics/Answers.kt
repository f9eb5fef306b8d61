// Stand-in for Crashlytics Answers (not served by any registry): the members the app calls; nothing
// is sent.
package com.crashlytics.android.answers

import io.fabric.sdk.android.Kit

class Answers : Kit() {
    fun logContentView(event: ContentViewEvent) = Unit

    companion object {
        private val instance = Answers()
        fun getInstance() = instance
    }
}

class ContentViewEvent {
    val attributes = HashMap<String, String>()
    fun putCustomAttribute(key: String, value: String) = apply { attributes[key] = value }
    fun putContentId(id: String) = putCustomAttribute("contentId", id)
    fun putContentName(name: String) = putCustomAttribute("contentName", name)
    fun putContentType(type: String) = putCustomAttribute("contentType", type)
}
