package com.norlero.connect.features.tracking

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.AppState
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit

object BackgroundJobManager : KoinComponent {
    /**
     * JobScheduler does not allow a periodic interval shorter than 15 minutes, so this is the
     * tightest period available.
     */
    private val USER_TRACKING_JOB_PERIOD = TimeUnit.MINUTES.toMillis(15)

    private const val USER_TRACKING_JOB_ID = 1
    private const val USER_TRACKING_FAST_JOB_ID = 2

    private val context: Context by inject()
    private val location: Location by inject()

    private val jobScheduler by lazy { context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler }

    private var isLowFrequency = true

    private var disposables = CompositeDisposable()

    fun start() {
        // Cancel any periodic job left from an earlier start, so nothing runs during the
        // one-minute wait before the timer schedules it again.
        jobScheduler.cancel(USER_TRACKING_JOB_ID)

        Flowable.timer(1, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
            .subscribe {
                scheduleGeneralUpdates()
            }
            .addTo(disposables)

        // The relay's current value is skipped so that only real Bluetooth changes send a wearer
        // status update.
        AppState.bluetoothRelay
            .skip(1) // Skip the initial value
            .filter { Persistency.isWearerProfile }
            .map { if (it) StatusUpdateType.BluetoothOn else StatusUpdateType.BluetoothOff }
            .subscribe {
                Harrier.statusUpdateWearer(it)
            }
            .addTo(disposables)
    }

    fun stop() {
        // clear() rather than dispose() keeps the container usable, so a later start() can add new
        // subscriptions.
        disposables.clear()
        jobScheduler.cancel(USER_TRACKING_JOB_ID)
        jobScheduler.cancel(USER_TRACKING_FAST_JOB_ID)
    }

    private fun scheduleGeneralUpdates() {
        val userTrackingJobInfo = JobInfo.Builder(
            USER_TRACKING_JOB_ID,
            ComponentName(context.packageName, UserTrackingJob::class.java.name)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(USER_TRACKING_JOB_PERIOD)
            .build()
        jobScheduler.schedule(userTrackingJobInfo)
    }

    fun rescheduleFastUpdate() {
        // The fast job only runs in high frequency mode. In low frequency mode the 15-minute
        // periodic job alone drives updates.
        if (isLowFrequency) return
        Timber.d("Rescheduling fast update")

        // This is a one-shot job, 30 seconds out. Scheduling it again under the same ID replaces
        // any pending fast job instead of stacking another.
        val delay = TimeUnit.SECONDS.toMillis(30)
        val userTrackingJobInfo = JobInfo.Builder(
            USER_TRACKING_FAST_JOB_ID,
            ComponentName(context.packageName, UserTrackingJob::class.java.name)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(delay)
            .setExtras(UserTrackingJob.fastUpdateBundle)
            .build()
        jobScheduler.schedule(userTrackingJobInfo)
    }

    fun setLowFrequency() {
        if (isLowFrequency) return
        isLowFrequency = true
        location.setLowPower()
    }

    fun setHighFrequency() {
        if (!isLowFrequency) return
        isLowFrequency = false
        location.setHighPrecision()
        // Start the chain of fast jobs straight away instead of waiting for the next periodic run.
        rescheduleFastUpdate()
    }
}
