package com.norlero.connect.features.wearer

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.Optional
import com.norlero.connect.common.util.ignoreErrors
import com.norlero.connect.features.activity.ActivityRepository
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.model.StatusUpdateType
import com.norlero.connect.features.band.BandManager
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.tracking.BackgroundJobManager
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class WearerMyBandProvider(
    internal val alertRepository: AlertRepository,
    private val chatRepository: ChatRepository,
    private val activityRepository: ActivityRepository,
    private val bandManager: BandManager
) : WearerProvider, KoinComponent {

    /**
     * Every assignment republishes the whole wearer to subscribers. Updates are copy-and-assign,
     * so most are moved to the main thread first.
     */
    var wearer: Wearer = Wearer(
        userId = 0,
        bandId = Persistency.bandSerial,
        name = Persistency.profileName,
        phoneNumber = Persistency.profilePhone,
        isMe = true,
        isAccountSuspended = Persistency.isAccountDisabled
    )
        internal set(value) {
            field = value
            wearerRelay.offer(value)
        }

    private val wearerRelay: BehaviorProcessor<Wearer> = BehaviorProcessor.createDefault(wearer)
    private val awaitingAlerts = CompositeDisposable()
    private val tempAlertsProcessor: BehaviorProcessor<Optional<Alert>> = BehaviorProcessor.create()
    private var temporaryAlertsCount = AtomicInteger()

    override fun getWearer(userId: Long): Flowable<Wearer>? {
        // Only user id 0, the wearer of this band, is served here. Any other id gets null.
        if (userId != 0L) return null
        return wearerRelay
    }
    override fun getWearers(): Flowable<List<Wearer>> = wearerRelay.map { listOf(it) }

    init {
        bandManager.pairedBandFlowable
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                wearer = wearer.copy(bandOnline = it is Optional.Some)
            }.doOnNext {
                if (it == Optional.None) {
                    alertRepository.disconnectedFromBand()
                }
            }.flatMap {
                // None is dropped after the two side effects above, so switchMap only switches
                // when a new band arrives.
                it.value?.let { value -> Flowable.just(value) } ?: Flowable.empty()
            }.switchMap { band ->
                Flowable.merge(listOf(
                    band.chargingFlowable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            wearer = wearer.copy(bandCharging = it)
                        },
                    band.batteryLevelFlowable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            wearer = wearer.copy(bandBattery = it)
                        },
                    band.alertFlowable
                        .doOnNext {
                            // Alert codes reported by the band: 0 none, 4 panic, 8 fall
                            when {
                                it.first == 0 -> cancelAwaitingAlertsIfPending()
                                it.first == 4 -> panicFromBand()
                                it.first == 8 -> fallFromBand()
                            }
                        },
                    band.batteryLevelFlowable
                        .map { it > LOW_BATTERY_THRESHOLD }
                        .distinctUntilChanged()
                        .filter { it }
                        .doOnNext { alertRepository.clearPendingLowBatteryIfNeeded().subscribe() }
                        .ignoreErrors(),
                    Flowable.just(Unit)
                        .filter { Persistency.isSignUpFinished && Persistency.needsRepairing().not() }
                        .flatMapSingle {
                            // Runs once per band connection, and only after sign-up when no
                            // repairing is needed. Errors are ignored so they do not end the
                            // merged stream.
                            Harrier.statusUpdate(StatusUpdateType.BandInRange)
                        }.flatMapCompletable { alertRepository.clearPendingDisconnectedIfNeeded() }
                        .toFlowable<Unit>()
                        .ignoreErrors()
                ))
        }.subscribe()

        // skip(1) drops the current value, which the initial wearer already holds.
        Persistency.rxAccountDisabled()
            .asObservable()
            .skip(1)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                wearer = wearer.copy(isAccountSuspended = it)
            }.subscribe()

        Persistency.rxBandSerial
            .asObservable()
            .skip(1)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // An empty stored serial is exposed as null.
                wearer = wearer.copy(
                    bandId = if (it.isEmpty()) null else it
                )
            }.subscribe()

        // One counter is shared by both sources, so the pair with the higher number is the one
        // that emitted last. For example, DB #3 and temp #5 means the band alert is newer.
        val emissionNumber = AtomicInteger()
        val nextEmission = { emissionNumber.incrementAndGet() }

        Flowables.combineLatest(
            alertRepository.getLatestPendingLocalAlert(wearer.userId).distinctUntilChanged()
                .map { Pair(nextEmission(), it.value) }, // get (DB emission number, latest pending alert from the DB)
            tempAlertsProcessor
                .map { Pair(nextEmission(), it.value) }
                .startWith(Pair(nextEmission(), null)) // get (band alert emission number, latest local temp alert(from the band))
        ).map { (dbAlertPair, tempAlertPair) -> processAlertUpdate(dbAlertPair, tempAlertPair) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { setLocationProviderPriority(it.value) }
            .doOnNext { wearer = wearer.copy(
                alert = it.value
            )
            }.subscribe()

        chatRepository.hasUnreadMessages(wearer.userId)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                wearer = wearer.copy(
                    unreadMessages = it
                )
            }.subscribe()
    }

    internal fun panicFromBand() {
        if (Persistency.isAccountDisabled) {
            // With the account disabled no alert is raised. The band's alert is just cleared after
            // 5 seconds.
            Single.timer(5, TimeUnit.SECONDS)
                .doOnSuccess {
                    bandManager.pairedBand?.clearAlert()
                }.subscribe()
        } else {
            // Wait a few seconds before actually creating the alert in case the person can stop it.
            Timber.d("Enqueueing a panic alert from the band. It'll be executed after 10 seconds unless cancelled")
            // The temporary alert is published right away so it can be shown during the 10-second
            // wait.
            val alert = createTemporaryAlert(AlertType.Panic)
            // Counted before the timer starts. doFinally lowers the count on both success and
            // disposal, so it tracks running timers.
            temporaryAlertsCount.incrementAndGet()
            Single.timer(10, TimeUnit.SECONDS)
                .doFinally { temporaryAlertsCount.decrementAndGet() }
                .doOnSuccess {
                    alertRepository.panicFromBand()
                    bandManager.pairedBand?.clearAlert()
                }.subscribe().addTo(awaitingAlerts)
            tempAlertsProcessor.onNext(Optional.Some(alert))
        }
    }

    internal fun fallFromBand() {
        if (Persistency.isAccountDisabled) {
            Single.timer(5, TimeUnit.SECONDS)
                .doOnSuccess {
                    bandManager.pairedBand?.clearAlert()
                }.subscribe()
        } else {
            // Wait a few seconds before actually creating the alert in case the person can stop it.
            Timber.d("Enqueueing a fall alert from the band. It'll be executed after 10 seconds unless cancelled")
            val alert = createTemporaryAlert(AlertType.Fall)
            temporaryAlertsCount.incrementAndGet()
            Single.timer(10, TimeUnit.SECONDS)
                .doFinally { temporaryAlertsCount.decrementAndGet() }
                .doOnSuccess {
                    alertRepository.fallFromBand()
                    bandManager.pairedBand?.clearAlert()
                }.subscribe().addTo(awaitingAlerts)
            tempAlertsProcessor.onNext(Optional.Some(alert))
        }
    }

    fun cancelAwaitingAlertsIfPending() {
        // A band code 0 only cancels something while a timer is still running.
        if (temporaryAlertsCount.get() > 0) {
            cancelAwaitingAlerts()
        }
    }

    fun cancelAwaitingAlerts() {
        Timber.d("Cancelling awaiting alerts")
        // Disposes every waiting timer, so no repository alert is created for them.
        awaitingAlerts.clear()
        bandManager.pairedBand?.clearAlert()
        // Only the latest temporary alert is marked cancelled. If none was published, nothing is
        // emitted.
        val alert = tempAlertsProcessor.value?.value?.copy(state = AlertState.cancelled)
        alert?.let { tempAlertsProcessor.onNext(Optional.Some(it)) }
    }

    /**
     * Decides which alert the wearer shows. The DB alert wins when its emission number is equal or
     * higher. Otherwise the temporary band alert is shown, unless it was cancelled.
     */
    private fun processAlertUpdate(
        dbAlertPair: Pair<Int, Alert?>,
        tmpAlertPair: Pair<Int, Alert?>
    ): Optional<Alert> {
        val dbNumber = dbAlertPair.first
        val alert = dbAlertPair.second
        val tmpNumber = tmpAlertPair.first
        val tmpAlert = tmpAlertPair.second

        // A cancelled temporary alert next to a DB alert of its type means the cancel must also reach the
        // stored alert. Pushing empty gives the temp side a newer number, so the next pass hides
        // the temporary alert.
        if (alert != null && tmpAlert != null && tmpAlert.state == AlertState.cancelled && tmpAlert.type == alert.type) {
            Timber.d("Cancelling remote alert because the temporary was already sent")
            alertRepository.cancelOrClearAlert(alert).subscribeOn(Schedulers.io()).subscribe()
            tempAlertsProcessor.onNext(Optional.empty())
            return Optional.empty<Alert>()
        }

        return when {
            // The DB emission is the same or more recent than the local one, show the DB alert
            dbNumber >= tmpNumber -> Optional.from(alert)
            // It means a cancellation was done, hide this alert from the UI
            tmpAlert?.state == AlertState.cancelled -> Optional.empty()
            else -> Optional.from(tmpAlert)
        }
    }

    private fun setLocationProviderPriority(alert: Alert?) {
        when {
            // High frequency only while a critical alert is pending. Anything else, including no
            // alert, drops back to low.
            alert?.isPending == true && alert.type.critical -> BackgroundJobManager.setHighFrequency()
            else -> BackgroundJobManager.setLowFrequency()
        }
    }

    /**
     * Placeholder ids, since this alert exists only locally until the timer fires.
     */
    private fun createTemporaryAlert(type: AlertType) = Alert(
        alertId = -1,
        wearerId = 0,
        type = type,
        state = AlertState.pending,
        creationDate = Date(),
        clearedByPhone = null,
        clearedByName = null,
        clearedDate = null
    )

    companion object {
        // Levels above 25 count as recovered. A change from 20 to 30 clears a pending low-battery
        // alert once. Later readings that stay above 25 do not repeat it.
        private const val LOW_BATTERY_THRESHOLD = 25
    }
}
