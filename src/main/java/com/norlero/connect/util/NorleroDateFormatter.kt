/*
 * Builds a display string for a date. Enable parts with withDate, withHour and absoluteDate, then
 * call format. Each builder call changes and returns the same instance.
 */
package com.norlero.connect.util

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils

import java.util.Date

class NorleroDateFormatter(val date: Date, val context: Context) {

    val day = 1000 * 60 * 60 * 24

    private var dateFormat = false
    private var hourFormat = false

    private var absolute = false


    fun withDate(): NorleroDateFormatter {
        dateFormat = true
        return this
    }

    fun withHour(): NorleroDateFormatter {
        hourFormat = true
        return this
    }

    fun absoluteDate(): NorleroDateFormatter {
        absolute = true
        return this
    }

    fun format(): String {
        val now = Date()
        var hourText = ""
        if (hourFormat)
            hourText = DateFormat.getTimeFormat(context).format(date)

        var dateText = ""
        if (dateFormat) {
            // Within two days either way, the date is shown as a relative day phrase. Further
            // away, or when absolute is set, the locale's short date format is used.
            val isInRange = Math.abs(now.time - date.time) <= day * 2
            if (absolute || !isInRange) {
                dateText = DateFormat.getDateFormat(context).format(date)
            } else {
                dateText = DateUtils.getRelativeTimeSpanString(date.time, now.time, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH).toString()
            }
        }

        // With neither part enabled, the result is an empty string.
        return if (dateText.isEmpty()) hourText else "$dateText $hourText"

    }
}
