@file:JvmName("BaseRequestKt")

package com.norlero.connect.features.api.base

import okhttp3.MediaType

/**
 * With no charset given, OkHttp encodes string bodies as UTF-8.
 */
internal val textMediaType = MediaType.parse("text/plain")
