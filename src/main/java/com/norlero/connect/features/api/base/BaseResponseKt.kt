@file:JvmName("BaseResponseKt")

package com.norlero.connect.features.api.base

import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonElement

import java.text.ParseException
import java.util.Date

/**
 * Throws if the field is absent or does not parse.
 */
val JsonElement.date: Date
    get() = serverDateFormatThreadLocal.get().parse(string)

/**
 * Null or empty text gives null; non-empty unparseable text still throws.
 */
val JsonElement.nullDate: Date?
    @Throws(ParseException::class)
    get() = nullString?.takeIf { it.isNotEmpty() }?.let { serverDateFormatThreadLocal.get().parse(it) }
