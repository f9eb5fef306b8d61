/*
 * Turns activity readings from the paired band into Activity records, stores them locally and
 * uploads them in the background. The constructor starts two subscriptions: every successful save
 * emits on a shared processor, and the upload chain reacts to those emits by sending pending rows
 * and marking them uploaded.
 */
package com.norlero.connect.features.activity

import com.norlero.connect.common.util.Optional
import com.norlero.connect.features.activity.datasource.local.ActivityLocalDataSource
import com.norlero.connect.features.activity.datasource.remote.ActivityRemoteDataSource
import com.norlero.connect.features.activity.model.Activity
import com.norlero.connect.features.band.BandDevice
import com.norlero.connect.features.band.BandManager
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Completable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit

class ActivityRepository(brite: BriteDatabase,
               private val bandManager: BandManager,
               private val localSource: ActivityLocalDataSource = ActivityLocalDataSource(brite),
               private val remoteSource: ActivityRemoteDataSource = ActivityRemoteDataSource()) {

    private val uploadActivityProcessor = PublishProcessor.create<Unit>()

    /**
     * switchMap drops the previous band's readings each time a new band is emitted.
     */
    init {
        bandManager
                .pairedBandFlowable
                .ofType(Optional.Some::class.java)
                .switchMap { ((it.value as BandDevice).activityValueFlowable) }
                .map { eventToActivity(it) }
                .flatMapCompletable { saveActivity(it) }
                .subscribe()

        // Saves within five seconds collapse into one upload; uploads run one at a time, each
        // followed by a two-second pause, and errors are swallowed to keep the chain alive.
        uploadActivityProcessor
                .debounce(5, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .concatMapCompletable {
                    localSource.getPendingActivity()
                            .subscribeOn(Schedulers.io())
                            .flatMapCompletable { sendActivity(it) }
                            .onErrorComplete()
                            .delay(2, TimeUnit.SECONDS)
                }
                .subscribe()
    }

    private fun saveActivity(activity: Activity): Completable {
        return localSource.saveActivity(activity)
                .subscribeOn(Schedulers.io())
                .doOnComplete { uploadActivityProcessor.onNext(Unit) }
                .onErrorComplete()
    }

    private fun sendActivity(activity: List<Activity>): Completable {
        return if (activity.isEmpty()) {
            Completable.complete()
        } else {
            // Rows past the first 100 stay pending until another save triggers an upload.
            val batch = activity.take(100)
            remoteSource.sendActivity(batch)
                    .andThen(localSource.markAsUploaded(batch))
        }
    }

    private fun eventToActivity(it: Pair<Int, Date>): Activity {
        val (activity, date) = it
        val band = bandManager.pairedBand
        // Battery state is read from the band at mapping time; with no paired band it falls back
        // to 0 and not charging.
        val battery = band?.batteryLevel ?: 0
        val charging = band?.isCharging ?: false
        return Activity(activity, date, battery, charging)
    }
}
