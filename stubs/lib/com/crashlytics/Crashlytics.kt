// Stand-in for Crashlytics (not served by any registry): the members the app calls; nothing is sent.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {
    class Builder {
        fun core(core: CrashlyticsCore) = this
        fun build() = Crashlytics()
    }

    companion object {
        fun setInt(key: String, value: Int) = Unit
        fun setString(key: String, value: String?) = Unit
        fun logException(throwable: Throwable?) = Unit
    }
}
