package com.norlero.connect.common.net

import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * enqueue runs execute() synchronously on whichever thread subscribes; the Single does not choose
 * one.
 */
object Network {
    val defaultClient = OkHttpClient.Builder()
        .build()

    /**
     * Enqueue a network request with a single return type
     */
    fun enqueue(request: Request): Single<Response> = Single.fromCallable { defaultClient.newCall(request).execute() }
}
