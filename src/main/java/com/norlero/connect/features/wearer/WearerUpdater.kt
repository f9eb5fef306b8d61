/*
 * Keeps chat events synced for wearers. It combines the manager's wearer list, passed through a
 * member comparator and then reduced to valid wearers, with connectivity changes. Only
 * combinations seen while connected go on, each waits one second for quiet, and a newer one
 * replaces a sync still running. It is started from WearerManager's constructor.
 */
package com.norlero.connect.features.wearer

import android.content.Context
import android.net.NetworkInfo

import com.norlero.connect.common.util.distinctUntilMemberChanged
import com.norlero.connect.features.chat.ChatRepository
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables

import java.util.concurrent.TimeUnit

class WearerUpdater(
    private val context: Context,
    private val manager: WearerManager,
    private val chatRepository: ChatRepository
) {

    init {
        // The comparator counts two wearers as unchanged when phone number, suspension, band id
        // and connection acceptance all match.
        val wearerChanges = manager.getWearers()
            .distinctUntilMemberChanged { w1, w2 ->
                w1.phoneNumber == w2.phoneNumber && w1.isAccountSuspended == w2.isAccountSuspended && w1.bandId == w2.bandId && w1.isConnectionAccepted == w2.isConnectionAccepted
            }
            .map { it.filter { wearer -> wearer.isValidWearer } }

        // Reduces connectivity events to a connected flag and keeps only its changes; LATEST keeps
        // just the newest value if downstream lags.
        val netChanges = ReactiveNetwork.observeNetworkConnectivity(context)
            .map { it.state == NetworkInfo.State.CONNECTED }
            .distinctUntilChanged()
            .toFlowable(BackpressureStrategy.LATEST)

        // Sync chat events for the valid wearers whenever they change while the network is connected;
        // a failed sync ends only its own run, so later changes sync again
        Flowables.combineLatest(wearerChanges, netChanges)
            .filter { it.second }
            .debounce(1, TimeUnit.SECONDS)
            .switchMap { updateEvents(it.first).onErrorComplete().toFlowable<Any>() }
            .subscribe()
    }

    private fun updateEvents(wearers: List<Wearer>): Completable {
        // Syncs one wearer at a time in list order, and the first failure ends the rest of this
        // run.
        return Flowable.fromIterable(wearers).concatMapCompletable { chatRepository.syncEvents(it.userId, null, 10) }
    }
}
