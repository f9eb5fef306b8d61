/*
 * Reads and writes Activity rows in the activity table through BriteDatabase, each call wrapped
 * lazily in a Completable or Single so the caller picks the scheduler. Saved rows start as not
 * uploaded; getPendingActivity returns those from the last two days, and markAsUploaded flags them
 * after they are sent.
 */
package com.norlero.connect.features.activity.datasource.local

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import com.norlero.connect.features.activity.datasource.local.ActivityTable.ACTIVITY
import com.norlero.connect.features.activity.datasource.local.ActivityTable.BATTERY
import com.norlero.connect.features.activity.datasource.local.ActivityTable.CHARGING
import com.norlero.connect.features.activity.datasource.local.ActivityTable.DATE
import com.norlero.connect.features.activity.datasource.local.ActivityTable.ID
import com.norlero.connect.features.activity.datasource.local.ActivityTable.TABLE
import com.norlero.connect.features.activity.datasource.local.ActivityTable.UPLOADED
import com.norlero.connect.features.activity.model.Activity
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date

class ActivityLocalDataSource(private val brite: BriteDatabase) {

    /**
     * Because date is unique with replace, saving a reading at an existing timestamp replaces that
     * row, and the new row is pending again.
     */
    fun saveActivity(activity: Activity): Completable {
        return Completable.fromAction {
            brite.insert(TABLE,
                    CONFLICT_REPLACE,
                    toContentValues(activity))
        }
    }

    fun getPendingActivity(): Single<List<Activity>> {
        return Single.fromCallable {
            // strftime with %s000 yields seconds since the epoch followed by three zeros, i.e.
            // milliseconds, to match stored Date.time values; 1,000 seconds becomes 1000000.
            brite.query("""SELECT * FROM $TABLE
            WHERE $UPLOADED = 0
            AND $DATE >= CAST(strftime('%s000', 'now', '-2 days') AS int)""")
                    .use {
                        // Builds the list row by row until moveToNext returns false; use closes
                        // the cursor afterwards.
                        generateSequence {
                            if (it.moveToNext()) toEntity(it) else null
                        }.toList()
                    }
        }
    }

    fun markAsUploaded(activity: List<Activity>): Completable {
        return Completable.fromAction {
            val values = ContentValues(2).apply {
                put(UPLOADED, 1)
            }
            // Ids are joined with ", ", so ids 3 and 7 give ac_id IN (3, 7).
            val ids = activity.joinToString(transform = { it.id.toString() })
            brite.update(TABLE, CONFLICT_IGNORE, values, "$ID IN ($ids)")
        }
    }

    private fun toContentValues(activity: Activity) = ContentValues().apply {
        // An id of -1 leaves the key out so SQLite assigns a new one.
        if (activity.id != -1L) put(ID, activity.id)
        put(ACTIVITY, activity.activity)
        put(DATE, activity.date.time)
        put(BATTERY, activity.battery)
        put(CHARGING, if (activity.charging) 1 else 0)
    }

    private fun toEntity(res: Cursor): Activity {
        return Activity(
                activity = res.getInt(res.getColumnIndex(ACTIVITY)),
                date = Date(res.getLong(res.getColumnIndex(DATE))),
                battery = res.getInt(res.getColumnIndex(BATTERY)),
                charging = res.getInt(res.getColumnIndex(CHARGING)) != 0,
                id = res.getLong(res.getColumnIndex(ID))
        )
    }
}
