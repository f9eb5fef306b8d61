package com.norlero.connect.common.util

import hu.akarnokd.rxjava2.operators.FlowableTransformers
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import org.reactivestreams.Publisher

/**
 * Closed at start: items are buffered while [other] last said false and drained in order once it
 * says true.
 */
class FlowableValve<T>(private val other: Publisher<Boolean>) : FlowableTransformer<T, T> {
    override fun apply(upstream: Flowable<T>): Publisher<T> =
        upstream.compose(FlowableTransformers.valve(other, false))
}
