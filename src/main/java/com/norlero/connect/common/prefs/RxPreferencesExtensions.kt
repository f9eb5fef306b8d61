/*
 * Converts an rx preference stream to a Flowable with no backpressure buffering or dropping.
 */
package com.norlero.connect.common.prefs

import com.f2prateek.rx.preferences2.Preference

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

fun <T> Preference<T>.asFlowable(): Flowable<T> {
    return this.asObservable().toFlowable(BackpressureStrategy.MISSING)
}
