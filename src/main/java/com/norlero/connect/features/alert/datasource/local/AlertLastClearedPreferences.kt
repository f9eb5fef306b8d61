/*
 * Keeps each wearer's last-cleared date as a Long in private shared preferences, keyed by the
 * wearer id as a decimal string; unset entries read as 0.
 */
package com.norlero.connect.features.alert.datasource.local

import android.content.Context

class AlertLastClearedPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("last_cleared_alerts", Context.MODE_PRIVATE)

    fun lastClearedDate(wearerId: Long): Long =
        prefs.getLong(wearerId.toString(), 0)

    fun setLastClearedDate(wearerId: Long, date: Long) {
        prefs.edit().putLong(wearerId.toString(), date).apply()
    }

}
