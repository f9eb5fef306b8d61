package com.norlero.connect.data

import android.database.sqlite.SQLiteDatabase
import com.norlero.connect.common.db.Database
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Column 1 of table_info is the column name, so each table maps to a set of names and column
     * order is ignored. SQLite's internal tables and android_metadata are excluded because the
     * platform creates them, not the schema. The handle is closed once the map is built.
     */
    private fun schema(): Map<String, Set<String>> {
        val db = Database(context).brite
        return db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'")
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            .associateWith { table ->
                db.query("PRAGMA table_info($table)").use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet() }
            }
            .also { db.close() }
    }

    @Test
    fun freshInstallHoldsEveryTableAndAnUpgradeFromVersionOneEndsTheSame() {
        val fresh = schema()
        assertEquals(setOf("connections", "alerts", "chat", "messages", "activity", "buzzes", "chat_monitor_events", "chatevents"), fresh.keys)
        // Removing the fresh file makes the next open start from the hand-written version-one
        // tables rather than the current schema.
        context.deleteDatabase("connect")

        // The first version's tables, as the upgrade steps find them
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("connect"), null).apply {
            execSQL("CREATE TABLE connections(c_user_id INTEGER, c_name TEXT, c_phone TEXT, c_band_id TEXT, c_is_wearer INTEGER, c_account_state INTEGER, c_connection_state INTEGER, UNIQUE (c_user_id, c_is_wearer) ON CONFLICT REPLACE)")
            execSQL("CREATE TABLE alerts(a_alert_id INTEGER, a_wearer_id INTEGER, a_type INTEGER, a_state INTEGER, a_creation_date LONG, a_cleared_by_phone TEXT, a_cleared_by_name TEXT, a_cleared_date LONG, UNIQUE (a_alert_id) ON CONFLICT REPLACE)")
            execSQL("CREATE TABLE chat(ch_wearer_id INTEGER, ch_last_read_date LONG, UNIQUE (ch_wearer_id) ON CONFLICT REPLACE)")
            execSQL("CREATE TABLE messages(m_message_id LONG PRIMARY KEY, m_wearer_id INTEGER, m_content TEXT, m_sender_phone TEXT, m_sender_name TEXT, m_date LONG)")
            // One message and one connection row give the upgrade existing data to carry over.
            // Message 7 is read back below.
            execSQL("INSERT INTO messages VALUES (7, 3, 'hello', '+16505550100', 'Mona', 1000)")
            execSQL("INSERT INTO connections VALUES (3, 'Wendy', '+16505550101', 'B1', 1, 1, 1)")
            // Setting the version to 1 makes the next open through Database treat the file as an
            // old install and run every upgrade step from version one.
            version = 1
            close()
        }

        // Equality here means the same table names and, for each table, the same set of column
        // names as a fresh install.
        assertEquals(fresh, schema())
        val db = Database(context).brite
        db.query("SELECT m_content, m_state, m_local_id FROM messages WHERE m_message_id = 7").use {
            it.moveToFirst()
            assertEquals("hello", it.getString(0))
            // m_state did not exist in version one, so the upgraded row reads 0 for it, while
            // m_local_id stays null.
            assertEquals(0, it.getInt(1))
            assertEquals(true, it.isNull(2))
        }
        // Only one connection row exists, so moveToFirst lands on it. Both columns added by the
        // upgrade read 0.
        db.query("SELECT c_is_acc_suspended, c_wearer_type FROM connections").use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
            assertEquals(0, it.getInt(1))
        }
    }
}
