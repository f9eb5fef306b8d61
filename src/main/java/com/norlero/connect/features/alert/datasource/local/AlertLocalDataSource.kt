/*
 * Stores alerts in a SQLite table through BriteDatabase and reads them back. syncAlerts upserts
 * each alert and a matching chat event row in one transaction. Reads either run one-off cursor
 * queries for a wearer's newest out-of-range or low-battery alert, or build a reactive query that
 * groups recent alerts by priority and re-emits when the table changes. Types and states are
 * stored as enum ordinals and dates as epoch milliseconds, and toEntity reverses that mapping.
 */
package com.norlero.connect.features.alert.datasource.local

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.norlero.connect.features.alert.datasource.local.AlertTable.ALERT_ID
import com.norlero.connect.features.alert.datasource.local.AlertTable.CLEARED_BY_NAME
import com.norlero.connect.features.alert.datasource.local.AlertTable.CLEARED_BY_PHONE
import com.norlero.connect.features.alert.datasource.local.AlertTable.CLEARED_DATE
import com.norlero.connect.features.alert.datasource.local.AlertTable.CREATION_DATE
import com.norlero.connect.features.alert.datasource.local.AlertTable.STATE
import com.norlero.connect.features.alert.datasource.local.AlertTable.TABLE
import com.norlero.connect.features.alert.datasource.local.AlertTable.TYPE
import com.norlero.connect.features.alert.datasource.local.AlertTable.WEARER_ID
import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.alert.model.AlertsByPriority
import com.norlero.connect.features.chat.datasource.local.ChatEventType
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import java.util.Date

class AlertLocalDataSource(private val brite: BriteDatabase) {

    private val criticalAlerts = listOf(
        AlertType.Fall,
        AlertType.Panic
    )

    private val zonesAlerts = listOf(
        AlertType.LeftSafeZone,
        AlertType.EnteredUnsafeZone
    )

    private val lowPriorityAlerts = listOf(
        AlertType.OutOfRange,
        AlertType.LowBattery,
        AlertType.ClipStationary,
        AlertType.ChangedTravellingSpeed
    )

    /**
     * The CTE keeps this wearer's alerts from the last two days; strftime('%s000') appends three
     * zeros to epoch seconds so the bound is in milliseconds, like the stored Date.time values.
     * Each branch takes at most one row from its type group, so the union yields at most three
     * rows.
     */
    private val latestAlertsQuery = """
        WITH wearerAlerts AS (
            SELECT * FROM $TABLE
            WHERE $WEARER_ID = ?
            AND $CREATION_DATE >= CAST(strftime('%s000', 'now', '-2 days') AS int)
            ORDER BY $CREATION_DATE DESC
        )
        SELECT * FROM (
            SELECT * FROM wearerAlerts
            WHERE $TYPE IN (${criticalAlerts.joinToString { it.ordinal.toString() }})
            LIMIT 1
        )
        UNION
        SELECT * FROM (
            SELECT * FROM wearerAlerts
            WHERE $TYPE IN (${zonesAlerts.joinToString { it.ordinal.toString() }})
            LIMIT 1
        )
        UNION
        SELECT * FROM (
            SELECT * FROM wearerAlerts
            WHERE $TYPE IN (${lowPriorityAlerts.joinToString { it.ordinal.toString() }})
            LIMIT 1
        )
    """

    fun getLatestAlerts(userId: Long): Flowable<AlertsByPriority> =
        createQueryAndMapAsList(latestAlertsQuery, userId).map { alerts ->
            val critical = alerts.lastOrNull { criticalAlerts.contains(it.type) }
            val zones = alerts.lastOrNull { zonesAlerts.contains(it.type) }
            val lowPriority = alerts.lastOrNull { lowPriorityAlerts.contains(it.type) }
            // Picks the cleared alert with the latest cleared date among the grouped rows. For
            // example, a critical alert cleared at 100 and a zone alert cleared at 200 give the
            // zone alert.
            val lastCleared = alerts
                .asSequence()
                .filter { it.state != AlertState.pending && it.clearedDate != null }
                .maxByOrNull { it.clearedDate!! }
            AlertsByPriority(critical, zones, lowPriority, lastCleared)
        }.toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Blocking one-off read with no date window; use closes the cursor, and null is returned when
     * the wearer has no out-of-range alert.
     */
    fun getLastDisconnectedAlert(userId: Long): Alert? {
        val sql = "SELECT * FROM $TABLE WHERE $TYPE = ${AlertType.OutOfRange.ordinal} " +
                "AND $WEARER_ID = ? ORDER BY $CREATION_DATE DESC LIMIT 1"
        return brite.query(sql, userId).use { cursor ->
            if (cursor.moveToFirst()) cursor.toEntity() else null
        }
    }

    fun getLastLowBatteryAlert(userId: Long): Alert? {
        val sql = "SELECT * FROM $TABLE WHERE $TYPE = ${AlertType.LowBattery.ordinal}" +
            " AND $WEARER_ID = ? ORDER BY $CREATION_DATE DESC LIMIT 1"
        return brite.query(sql, userId).use { cursor ->
            if(cursor.moveToFirst()) cursor.toEntity() else null
        }
    }

    /**
     * Registers the query against TABLE, so it emits again whenever BriteDatabase writes to the
     * alerts table.
     */
    internal fun createQueryAndMapAsList(query: String, vararg args: Any): Observable<List<Alert>> =
        brite.createQuery(TABLE, query, *args).mapToList { it.toEntity() }

    /**
     * Nothing runs until the Completable is subscribed. If any insert throws, markSuccessful is
     * skipped and end rolls the whole batch back; an empty list commits no change.
     */
    fun syncAlerts(userId: Long, alerts: List<Alert>): Completable = Completable.fromAction {
        val transaction = brite.newTransaction()
        try {
            alerts.forEach { updateAlert(userId, it) }
            transaction.markSuccessful()
        } finally {
            transaction.end()
        }
    }

    private fun updateAlert(userId: Long, alert: Alert) {
        val alertValues = alert.toContentValues()
        alertValues.put(WEARER_ID, userId)
        // With CONFLICT_REPLACE and the unique alert id, a re-synced alert overwrites its earlier
        // row.
        brite.insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, alertValues)

        val chatEventValues = ContentValues(4).apply {
            put("ce_wearer_id", userId)
            put("ce_type", ChatEventType.alert.type)
            // The chat event is dated by the cleared date when present, otherwise by the creation
            // date, and is null when both are missing.
            put(
                "ce_date",
                (alert.clearedDate ?: alert.creationDate)?.time
            )
            put("ce_alert_id", alert.alertId)
        }
        brite.insert("chatevents", SQLiteDatabase.CONFLICT_REPLACE, chatEventValues)
    }

    private fun Alert.toContentValues(): ContentValues =
        ContentValues().apply {
            put(ALERT_ID, alertId)
            put(TYPE, type.ordinal)
            put(STATE, state.ordinal)
            put(CREATION_DATE, creationDate?.time)
            put(CLEARED_BY_PHONE, clearedByPhone)
            put(CLEARED_BY_NAME, clearedByName)
            put(CLEARED_DATE, clearedDate?.time)
        }

    private fun Cursor.toEntity(): Alert {
        val alertId = getLong(getColumnIndex(ALERT_ID))
        val wearerId = getLong(getColumnIndex(WEARER_ID))
        val typeVal = getInt(getColumnIndex(TYPE))
        val stateVal = getInt(getColumnIndex(STATE))
        // Dates of 0 or less are turned into null below, so an unset date does not become the
        // epoch.
        val creationDateVal = getLong(getColumnIndex(CREATION_DATE))
        val clearedByPhoneVal = getString(getColumnIndex(CLEARED_BY_PHONE))
        val clearedByNameVal = getString(getColumnIndex(CLEARED_BY_NAME))
        val clearedDateVal = getLong(getColumnIndex(CLEARED_DATE))

        return Alert(
            alertId,
            wearerId,
            AlertType.values[typeVal],
            AlertState.values[stateVal],
            if (creationDateVal > 0) Date(creationDateVal) else null,
            clearedByPhoneVal,
            clearedByNameVal,
            if (clearedDateVal > 0) Date(clearedDateVal) else null
        )
    }
}
