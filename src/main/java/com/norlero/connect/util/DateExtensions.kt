package com.norlero.connect.util

import android.content.Context
import android.text.format.DateUtils

import java.util.Date

fun Date.formatter(context: Context) = NorleroDateFormatter(this, context)

val Date.isToday
    get() = DateUtils.isToday(time)

/**
 * Yesterday is the date that lands on today once one day is added.
 */
val Date.isYesterday
    get() = DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)

val Date.isInPast7Days
    get() = before(Date()) && after(Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS))
