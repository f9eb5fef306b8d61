package com.norlero.connect

import android.app.Application
import android.arch.lifecycle.ProcessLifecycleOwner
import android.os.Looper
import com.norlero.connect.common.di.BLEModule
import com.norlero.connect.common.di.DataModule
import com.norlero.connect.common.logging.FileLogger
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.device.Notifications
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.push.Firebase
import com.norlero.connect.features.tracking.BackgroundJobManager
import com.norlero.connect.features.tracking.Location
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.koin.android.ext.android.startKoin
import org.koin.log.EmptyLogger
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import timber.log.Timber
import java.io.IOException
import java.net.SocketException

@Suppress("unused")
class ConnectApp : Application(), KoinComponent {

    override fun onCreate() {
        super.onCreate()
        // Runs first so the error handler and main-thread scheduler are in place before any later
        // init uses RxJava.
        initRxJava()

        Persistency.init(this)
        Firebase.init(this)
        Notifications.init(this)
        // Planted before Koin starts, so logs from module creation and the later steps reach the
        // file tree.
        Timber.plant(FileLogger.init(this).Tree())
        startKoin(this, listOf(DataModule, BLEModule, AppModule), logger = EmptyLogger())
        AppState.init(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppState)

        // Make sure that BLE and location are set up for a signed-up wearer
        if (Persistency.isSignUpFinished && Persistency.isWearerProfile) {
            // Fetched only to force the instance to be created; the result is not used here.
            get<BandManager>()
            get<Location>().setLowPower()
        }

        BackgroundJobManager.start()
        Analytics.logEvent(Event.Screens.appStarted)
    }

    /**
     * Setup RxJava with global error handling and Android threads
     */
    private fun initRxJava() {
        // Use an asynchronous scheduler on the main looper as the main thread scheduler
        val scheduler = AndroidSchedulers.from(Looper.getMainLooper(), true)
        // The init handler covers the first lookup of the main scheduler and the other handler
        // covers every later one. Both must return the same async scheduler.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler { scheduler }
        RxAndroidPlugins.setMainThreadSchedulerHandler { scheduler }

        // Catch all unhandled exceptions, including internal RxJava errors
        RxJavaPlugins.setErrorHandler { throwable ->
            val e = if (throwable is UndeliverableException) throwable.cause else throwable

            if (e is InterruptedException || e is IOException || e is SocketException) {
                // fine, irrelevant network problem or API that throws on cancellation
            }
            if (e is NullPointerException || e is IllegalArgumentException) {
                // A NullPointerException or IllegalArgumentException signals a bug, pass it to the uncaught exception handler
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
            }
            if (e is IllegalStateException) {
                // An IllegalStateException means a contract/programmer error, pass it to the uncaught exception handler
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
            }

            // Every error reaches this warning, including those already passed to the uncaught
            // exception handler above.
            Timber.w(e, "Undeliverable exception received, not sure what to do")
        }
    }
}
