package com.norlero.connect.features.tracking

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.PersistableBundle

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

/**
 *  This is the job that sends a general status update with the user's last known location.
 *  When started with the fast update bundle, it reschedules the fast update again.
 */
class UserTrackingJob : JobService(), KoinComponent {

    private val location by inject<Location>()

    /** Called when the system starts the job; returns false when there is nothing to do.
     */
    override fun onStartJob(params: JobParameters): Boolean {

        if (Persistency.isSignUpFinished.not()) {
            return false
        }
        // When triggered by the fast started job, should we again fast trigger
        val shouldContinueFastTracking = params.extras.containsKey(FAST_UPDATE)

        Timber.d("Sending general update to server...")

        val lastLocation = location.lastLocation
        Harrier.statusUpdate(StatusUpdateType.GeneralUpdate, latitude = lastLocation?.latitude, longitude = lastLocation?.longitude)
            .ignoreElement().onErrorComplete().doOnComplete {
                jobFinished(params, false)    //Indicates to the system job is completed
            }.subscribe()

        // If we were triggered from the fast tracking job, we should again trigger this job to keep running
        if (shouldContinueFastTracking) {
            // Rescheduling does not wait for the update result, so the fast cycle continues even
            // if sending fails.
            BackgroundJobManager.rescheduleFastUpdate()
        }
        // Returning true keeps the job open until jobFinished runs in the completion callback
        // above.
        return true
    }

    /** called when the system stops execution of the job for what ever reason */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    companion object {
        private const val FAST_UPDATE = "fast_update"
        // Creates the parameter bundle used to schedule the fast update
        val fastUpdateBundle: PersistableBundle get() {
            return PersistableBundle().apply {
                putInt(FAST_UPDATE, 1)
            }
        }
    }
}
