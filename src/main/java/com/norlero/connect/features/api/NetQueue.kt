/*
 * Runs network operations one at a time from a queue that survives restarts. Each task is written
 * to SharedPreferences as a Base64 string of its Java serialization. It then passes through
 * FlowableValve, which is driven by the debounced network flow, and is executed, retried or
 * dropped; its stored entry is removed when it is done. enqueue and retries feed the shared
 * processor, and restoreTasks replays stored tasks during construction. The caller gets its result
 * through a per-task SingleSubject, which is used only on the first attempt.
 */
package com.norlero.connect.features.api

import android.content.Context
import android.util.Base64
import com.norlero.connect.common.util.AppState
import com.norlero.connect.common.util.FlowableValve
import com.norlero.connect.features.api.base.BaseOperation
import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.api.endpoints.StatusUpdateWearerOperation
import com.norlero.connect.features.api.exception.EnqueuedWhenNoConnectionError
import com.norlero.connect.features.api.model.StatusUpdateType
import com.google.android.gms.common.api.ApiException
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class NetQueue(context: Context) {
    private val store = context.getSharedPreferences("netqueue", Context.MODE_PRIVATE)

    internal val processor = PublishProcessor.create<QueueTask>().toSerialized()
    private val counter = AtomicInteger()
    // Tasks waiting to be executed; added on the io thread, removed on the thread the valve drains on
    internal val activeTasks = ConcurrentHashMap<String, QueueTask>()
    private val maxQueueTime = 24 * 60 * 60 * 1000L // 24 hours

    /**
     * Set from the network flow before debouncing, so enqueue sees a drop at once. It stays false
     * until the first network value arrives. In the debounce, a true value is held for 2 seconds,
     * while a false value passes immediately.
     */
    private var isNetAvailable = false

    // Delay to wait for the connection to get stable
    private val netObserver = AppState.networkRelay
            .distinctUntilChanged()
            .doOnNext { isNetAvailable = it }
            .debounce { if (it) Flowable.timer(2, TimeUnit.SECONDS) else Flowable.empty() }

    init {
        processor
                .observeOn(Schedulers.io())
                .doOnNext { task ->
                    activeTasks[task.id] = task
                    // Retried tasks pass here again, so their stored entry is rewritten under the
                    // same id.
                    addToStore(task)
                }
                .onBackpressureBuffer()
                .compose(FlowableValve(netObserver))
                .flatMapCompletable({ task ->
                    activeTasks.remove(task.id)
                    // maxConcurrency 1 in this flatMapCompletable means the next task starts only
                    // after this one's Completable ends. Stale tasks leave the store without
                    // running and without notifying their observer.
                    if (!shouldSendTask(task)) {
                        removeFromStore(task.id)
                        Completable.complete()
                    } else {
                        task.operation.executeAsSingle()
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe { Timber.v("Executing $task") }
                                .doOnError { e ->
                                    Timber.w("Error $task")
                                    if (task.retries == 0) task.observer?.onError(e)
                                    // Example with maxRetries 2: failures at retries 0 and 1
                                    // requeue the task, and the third failure, at retries 2,
                                    // stops, so there are at most three attempts. An ApiException
                                    // never requeues.
                                    if (task.retries++ < task.maxRetries && e !is ApiException) {
                                        processor.onNext(task)
                                    }
                                    // retries was already incremented by the line above, so this
                                    // compares the count after the increment.
                                    if (task.retries >= task.maxRetries || e is ApiException) {
                                        removeFromStore(task.id)
                                    }
                                }
                                .doOnSuccess { result ->
                                    Timber.v("Success $task")
                                    // A success after a retry is not reported, because the
                                    // observer already received the first error.
                                    if (task.retries == 0) task.observer?.onSuccess(result)
                                    removeFromStore(task.id)
                                }
                                .ignoreElement()
                                .onErrorComplete()
                    }
                }, false, 1)
                .subscribe()

        restoreTasks()
    }

    @Suppress("unchecked_cast")
    internal fun <Response : BaseResponse> enqueue(operation: BaseOperation<*, Response>, maxRetries: Int = 0): Single<Response> {
        val observer = SingleSubject.create<BaseResponse>()
        val task = QueueTask(
                counter.incrementAndGet().toString(),
                operation, observer,
                0, maxRetries
        )
        Timber.v("Enqueueing $task")
        processor.onNext(task)

        // The task is queued whatever the network state. When the network is down at call time,
        // the caller gets EnqueuedWhenNoConnectionError instead of the eventual result.
        return if (!isNetAvailable) Single.error(EnqueuedWhenNoConnectionError()) else observer as Single<Response>
    }

    internal fun shouldSendTask(task: QueueTask): Boolean {
        // Tasks younger than 24 hours are sent. Older ones are sent only if they are wearer status
        // updates whose alert is not GeneralUpdate. Example: a 25-hour-old GeneralUpdate is
        // dropped.
        return Date().time - (task.creation.time) < maxQueueTime || (
                task.operation is StatusUpdateWearerOperation &&
                        task.operation.request.alert != StatusUpdateType.GeneralUpdate
                )
    }

    private fun restoreTasks() {
        // No scheduler is applied, so this runs synchronously on the thread that constructs the
        // queue.
        Completable.fromAction {
            val now = Date()
            // Cleared before the tasks are queued again, so their re-stored entries stay
            store.all.also { store.edit().clear().apply() }.values
                    .filterIsInstance<String>()
                    .map {
                        try {
                            // The counter restarts from zero in each instance, so the minus prefix
                            // keeps restored ids apart from new ones.
                            decodeTask(it).let { task -> task?.copy(id = "-${task.id}") }
                        } catch (_: Exception) {
                            null
                        }
                    }
                    .filterNotNull()
                    .filter { now.time - (it.creation.time) < maxQueueTime }
                    .sortedBy { it.creation }
                    .forEach { processor.onNext(it) }
        }
                .onErrorComplete()
                .subscribe()
    }

    private fun addToStore(task: QueueTask) {
        // If serialization fails, the task still runs but is not persisted.
        encodeTask(task)?.let { store.edit().putString(task.id, it).apply() }
    }

    internal fun removeFromStore(key: String) {
        store.edit().remove(key).apply()
    }

    private fun encodeTask(task: QueueTask): String? {
        return try {
            ByteArrayOutputStream()
                    .use { ObjectOutputStream(it).use { obj -> obj.writeObject(task) }; it }
                    .let { Base64.encodeToString(it.toByteArray(), Base64.DEFAULT) }
        } catch (ex: Throwable) {
            Timber.w(ex)
            null
        }
    }

    private fun decodeTask(string: String): QueueTask? {
        // Base64.decode runs outside the try, so malformed input throws to restoreTasks, which
        // maps it to null.
        val stream = Base64.decode(string, Base64.DEFAULT).inputStream()
        return try {
            ObjectInputStream(stream).use { it.readObject() as QueueTask }
        } catch (ex: Throwable) {
            Timber.w(ex)
            null
        }
    }
}
