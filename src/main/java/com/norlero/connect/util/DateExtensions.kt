/*
 * Date helpers that classify a date against the current clock, plus a shortcut to
 * NorleroDateFormatter.
 */
package com.norlero.connect.util

import android.content.Context
import android.text.format.DateUtils

import java.util.Date

fun Date.formatter(context: Context) = NorleroDateFormatter(this, context)

fun Date.isToday() =
    DateUtils.isToday(time)

/**
 * Shifting the date forward one day puts only yesterday's dates inside today.
 */
fun Date.isYesterday() =
    DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)

fun Date.isInPast7Days() =
    before(Date()) && after(Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS))
