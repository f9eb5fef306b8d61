/*
 * Source of wearers, as one list stream and as a nullable per-user stream.
 */
package com.norlero.connect.features.wearer

import io.reactivex.Flowable

interface WearerProvider {
    fun getWearers(): Flowable<List<Wearer>>
    fun getWearer(userId: Long): Flowable<Wearer>?
}
