// Stand-in for Crashlytics' core kit (not served by any registry): the members the app calls.
package com.crashlytics.android.core

import io.fabric.sdk.android.Kit

class CrashlyticsCore : Kit() {
    class Builder {
        fun disabled(disabled: Boolean) = this
        fun build() = CrashlyticsCore()
    }
}
