/*
 * Adds Rx operators that drop errors, skip null mapping results, compare lists element by element,
 * retry after a fixed delay and pair each item with the one before it. Each one builds a new
 * stream from standard operators.
 */
package com.norlero.connect.common.util

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * Ends the stream normally on an error, so the items sent before the error still arrive.
 */
fun <T> Flowable<T>.ignoreErrors() : Flowable<T> = onErrorResumeNext(Flowable.empty())

/**
 * Each item maps to zero or one inner items, so a null result drops the item and the remaining
 * items keep their order.
 */
fun <T, R> Flowable<T>.mapNullable(block: (T) -> R?): Flowable<R> =
        flatMap {
            val map = block(it)
            if (map != null) {
                Flowable.just(map)
            } else {
                Flowable.empty<R>()
            }
        }

/**
 * Lists count as equal only if they are the same size and block is true at every index. With an
 * equality block, [1,2] followed by [1,2] is suppressed, and [1,2] followed by [1,3] is emitted.
 */
fun <T> Flowable<List<T>>.distinctUntilMemberChanged(block: (T, T) -> Boolean) : Flowable<List<T>> =
        distinctUntilChanged { old, list ->
            if (old.size != list.size) {
                false
            } else {
                old.forEachIndexed { index, element ->
                    if (!block(element, list[index])) {
                        return@distinctUntilChanged false
                    }
                }

                // They're equal
                true
            }
}

/**
 * Retry a Flowable with a configurable delay between retries
 */
fun <T> Flowable<T>.retryWithDelay(maxRetries: Int, delay: Long,
                                   unit: TimeUnit = TimeUnit.MILLISECONDS): Flowable<T> = Flowable.defer {
    // Declared per subscription, so every subscriber to the returned Flowable has its own counter,
    // and an item that arrives after a retry starts the count again.
    var retryCount = 0

    // A timer tick resubscribes the source, and an error from flatMap ends the stream with the
    // original error. With maxRetries 2, the third error in a row is passed on.
    doOnNext { retryCount = 0 }.retryWhen { error: Flowable<Throwable> ->
        error.flatMap {
            if (retryCount++ < maxRetries) {
                Flowable.timer(delay, unit)
            } else {
                Flowable.error(it)
            }
        }

    }
}

/**
 * No success resets the counter, so maxRetries limits the total number of retries.
 */
fun <T> Maybe<T>.retryWithDelay(maxRetries: Int, delay: Long,
                                unit: TimeUnit = TimeUnit.MILLISECONDS): Maybe<T> {
    return retryWhen { error: Flowable<Throwable> ->
        // Declared per subscription, so each subscriber gets all its retries
        var retryCount = 0

        error.flatMap {
            if (retryCount++ < maxRetries) {
                Flowable.timer(delay, unit)
            } else {
                Flowable.error(it)
            }
        }

    }
}

/**
 * Pairs each item with the one before it. The seed pair is skipped, so 1,2,3 gives (1,null), (2,1)
 * and (3,2).
 */
fun <T> Observable<T>.scanWithPrevious(): Observable<Pair<T, T?>>  {
    return scan(Pair(null as T?, null as T?), { prev: Pair<T?, T?>, cur: T? ->  Pair(cur, prev.first) } )
            .skip(1) as Observable<Pair<T, T?>>
}

fun <T> Flowable<T>.scanWithPrevious(): Flowable<Pair<T, T?>>  {
    return scan(Pair(null as T?, null as T?), { prev: Pair<T?, T?>, cur: T? ->  Pair(cur, prev.first) } )
            .skip(1) as Flowable<Pair<T, T?>>
}
