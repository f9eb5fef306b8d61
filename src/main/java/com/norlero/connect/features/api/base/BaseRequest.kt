/*
 * Builds the POST for one API method. The JSON body holds "method" plus fields a subclass adds in
 * mapping, and is sent as plain text. When authentication is needed and a secret is set, an
 * HMAC-SHA256 of the body goes in a header. Shared helpers format dates as UTC server strings.
 */
package com.norlero.connect.features.api.base

import com.norlero.connect.common.util.Hash
import com.norlero.connect.data.BuildConfig
import com.github.salomonbrys.kotson.set as kotsonSet
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

abstract class BaseRequest : Serializable {

    abstract val method: String

    open val needsAuthentication = false

    open var secret: String? = null

    open fun mapping(map: JsonObject) = Unit

    /**
     * Built once on first use, so later changes to fields read by mapping are not sent.
     */
    val requestBody by lazy {
        JsonObject().apply {
            this["method"] = method
            mapping(this)
        }.toString()
    }

    private fun addAuthIfNeeded(builder: Request.Builder, body: String) = builder.apply {
        secret?.takeIf { needsAuthentication }
                ?.let { addHeader("Content-HMAC-SHA256", Hash.hmacSha256(it, body)) }
    }

    operator fun JsonElement.set(key: String, value: Any?)
            = kotsonSet(key, value)

    fun Date.formatted(): String = serverDateFormatThreadLocal.get().format(this)

    /**
     * The connect.api.url system property overrides the build's URL; the same cached body is sent
     * and signed.
     */
    fun build() = Request.Builder()
            .url(System.getProperty("connect.api.url") ?: BuildConfig.API_URL)
            .post(RequestBody.create(textMediaType, requestBody))
            .let { addAuthIfNeeded(it, requestBody) }
            .build()
}

internal val textMediaType = MediaType.parse("text/plain")

/**
 * Server dates, sent and read, are UTC.
 */
val serverDateFormatThreadLocal: ThreadLocal<DateFormat> = object : ThreadLocal<DateFormat>() {
    // Each thread gets its own formatter, because SimpleDateFormat is not thread-safe.
    override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

internal val parser = JsonParser()
