/*
 * Gathers wearers from an ordered list of providers: a band-backed provider first, only when
 * Persistency.isWearerProfile is set, then a connection-backed provider that is always present. A
 * lookup by user id returns the first provider's non-null stream. The list stream joins every
 * provider's latest list in that order. Building a manager also starts a WearerUpdater that reads
 * that list stream.
 */
package com.norlero.connect.features.wearer

import android.content.Context

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.activity.ActivityRepository
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.connections.ConnectionRepository

import io.reactivex.Completable
import io.reactivex.Flowable

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class WearerManager(
    private val context: Context,
    private val connectionRepository: ConnectionRepository,
    private val alertRepository: AlertRepository,
    private val chatRepository: ChatRepository
) : KoinComponent {

    private val bandManager by inject<BandManager>()
    private val activityRepository by inject<ActivityRepository>()

    /**
     * Built once during construction, so Persistency.isWearerProfile is read only at that moment.
     */
    private val dataSources = initDataSources()

    /**
     * Runs after dataSources is set because initializers run in declaration order, and
     * WearerUpdater calls getWearers() from its own init.
     */
    init {
        WearerUpdater(context, this, chatRepository)
    }

    private fun initDataSources(): List<WearerProvider> {
        return mutableListOf<WearerProvider>().apply {
            if (Persistency.isWearerProfile) add(
                WearerMyBandProvider(alertRepository, chatRepository, activityRepository, bandManager)
            )
            add(
                WearerConnectionProvider(connectionRepository, alertRepository, chatRepository)
            )
        }
    }

    /**
     * Providers are asked in list order and the first non-null stream wins; null means no provider
     * knows this user id.
     */
    fun getWearer(userId: Long): Flowable<Wearer>? {
        dataSources.forEach {
            it.getWearer(userId)?.also { wearer ->
                return wearer
            }
        }
        return null
    }

    fun getWearers(): Flowable<List<Wearer>> {
        // combineLatest emits only after every provider has emitted once; for example, band [A]
        // and connections [B, C] give [A, B, C].
        return Flowable.combineLatest(dataSources.map { it.getWearers() }) { wearersSources ->
            mutableListOf<Wearer>().apply {
                wearersSources.forEach { addAll(it as List<Wearer>) }
            }
        }
    }

    fun cancelOrClearAlert(alert: Alert): Completable {
        // Temporary alerts go to the band provider's awaiting alerts, or are skipped when that
        // provider is absent; either way the call completes at once.
        return if (alert.isTemporary) {
            (dataSources.firstOrNull { it is WearerMyBandProvider } as? WearerMyBandProvider)?.cancelAwaitingAlerts()
            Completable.complete()
        } else {
            alertRepository.cancelOrClearAlert(alert)
        }
    }

    /**
     * An alertId of -1 marks an alert as temporary.
     */
    val Alert.isTemporary: Boolean
        get() = alertId == -1L
}
