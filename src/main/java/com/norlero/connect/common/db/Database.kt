/*
 * Opens the app's local SQLite database named "connect" through the support open helper and
 * exposes it as a SqlBrite BriteDatabase for reactive queries. The helper calls back into this
 * class. onCreate builds every feature table on a fresh install, onUpgrade applies stepwise
 * migrations for older schema versions, and onOpen turns on foreign key enforcement.
 */
package com.norlero.connect.common.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.SupportSQLiteOpenHelper
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory
import android.content.Context

import com.norlero.connect.features.activity.datasource.local.ActivityTable
import com.norlero.connect.features.alert.datasource.local.AlertTable
import com.norlero.connect.features.chat.datasource.local.BuzzTable
import com.norlero.connect.features.chat.datasource.local.ChatEventTable
import com.norlero.connect.features.chat.datasource.local.ChatTable
import com.norlero.connect.features.chat.datasource.local.MessageTable
import com.norlero.connect.features.chat.datasource.local.MonitorEventTable
import com.norlero.connect.features.connections.datasource.local.ConnectionTable
import com.squareup.sqlbrite3.BriteDatabase
import com.squareup.sqlbrite3.SqlBrite

import io.reactivex.schedulers.Schedulers

class Database(context: Context) : SupportSQLiteOpenHelper.Callback(VERSION) {

    companion object {
        /**
         * Must equal the highest step handled in onUpgrade, since raising it is what makes
         * existing installs run onUpgrade.
         */
        const val VERSION = 7
    }

    private val config: SupportSQLiteOpenHelper.Configuration
    private val db: SupportSQLiteOpenHelper
    val brite: BriteDatabase

    init {
        config = SupportSQLiteOpenHelper.Configuration.builder(context)
            .name("connect")
            .callback(this)
            .build()

        db = FrameworkSQLiteOpenHelperFactory().create(config)
        // Query notifications from the wrapped helper are delivered on the RxJava io scheduler.
        brite = SqlBrite.Builder().build().wrapDatabaseHelper(db, Schedulers.io())
    }

    override fun onCreate(db: SupportSQLiteDatabase) {
        // Remember to update the VERSION field when adding a new table,
        // and write an onUpgrade handler to create the table when upgrading
        db.execSQL(ConnectionTable.createTable)
        db.execSQL(AlertTable.createTable)
        db.execSQL(ChatTable.createTable)
        db.execSQL(MessageTable.createTable)
        db.execSQL(ActivityTable.createTable)
        db.execSQL(BuzzTable.createTable)
        db.execSQL(MonitorEventTable.createTable)
        db.execSQL(ChatEventTable.createTable)
    }

    /**
     * Each block runs when the stored version is below its step, so migrations apply cumulatively
     * and in order. For example, upgrading from 4 to 7 runs the blocks for 5, 6 and 7.
     */
    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL(ConnectionTable.addAccountSuspendedColumn)
        }

        if (oldVersion < 3) {
            db.execSQL(ActivityTable.createTable)
        }

        if (oldVersion < 4) {
            // The migration text holds several statements joined by semicolons, and execSQL runs
            // one statement at a time, so each piece is executed separately.
            val queries = MessageTable.migrateToLocalQuery.split(";")
            for (q in queries) {
                db.execSQL(q)
            }
        }

        if (oldVersion < 5) {
            db.execSQL(BuzzTable.createTable)
            db.execSQL(ChatEventTable.createTable)
        }

        if (oldVersion < 6) {
            db.execSQL(ConnectionTable.addWearerTypeColumn)
        }

        if (oldVersion < 7) {
            val queries = MonitorEventTable.addTable.split(";")
            for (q in queries) {
                db.execSQL(q)
            }
        }
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        // SQLite keeps foreign key enforcement off per connection, so it must be enabled again
        // every time the database is opened.
        db.execSQL("PRAGMA foreign_keys=ON")
    }
}
