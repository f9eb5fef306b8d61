@file:JvmName("BaseRequestKt")

package com.norlero.connect.features.api.base

import com.google.gson.JsonParser
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType

/**
 * With no charset given, OkHttp encodes string bodies as UTF-8.
 */
internal val textMediaType = MediaType.parse("text/plain")

/**
 * Server dates, sent and read, are UTC.
 */
val serverDateFormatThreadLocal: ThreadLocal<DateFormat> = object : ThreadLocal<DateFormat>() {
    override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

internal val parser = JsonParser()
