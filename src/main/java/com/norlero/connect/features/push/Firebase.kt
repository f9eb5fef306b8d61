/*
 * Sets up crash reporting and analytics, and registers this device's push token with the backend
 * once sign-up is finished. init starts Crashlytics and Answers through Fabric, then Flurry.
 * sendTokenToServerIfNeeded posts the current token with the stored profile phone, and on success
 * marks Persistency as registered so later calls skip the post unless forced.
 */
package com.norlero.connect.features.push

import android.content.Context
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryAgentListener
import com.google.firebase.iid.FirebaseInstanceId
import io.fabric.sdk.android.Fabric
import timber.log.Timber

object Firebase {
    fun init(context: Context) {
        Fabric.with(
            context,
            Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                    .disabled(false)
                    .build())
                .build(),
            Answers()
        )

        FlurryAgent.Builder()
            .withLogEnabled(true)
            .withListener(object : FlurryAgentListener {
                override fun onSessionStarted() = Unit // Ignored
            })
            .build(context, "YOUR_FLURRY_API_KEY")
    }

    fun sendTokenToServerIfNeeded(forceSend: Boolean = false) {
        // forceSend bypasses only the registered flag, never the sign-up check. A failed post
        // leaves the flag unset, so the next call tries again.
        if ((forceSend || !Persistency.isFirebaseRegistered) && Persistency.isSignUpFinished) {
            // With no token yet, the post is skipped silently and nothing is recorded.
            FirebaseInstanceId.getInstance().token?.let { token ->
                Harrier.postPushToken(Persistency.profilePhone, token)
                    .subscribe({
                        Persistency.setFirebaseRegistered()
                        Timber.d("Registered server with Firebase")
                    }, {
                        Timber.d("There was an error while registering with Firebase")
                    })
            }
        }
    }
}
