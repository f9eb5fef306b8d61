/*
 * Gives the integer code stored for each monitor event kind.
 */
package com.norlero.connect.features.chat.datasource.local

enum class MonitorEventType(val type: Int) {
    Suggestion(0),
    ConnectionAdded(1),
    ConnectionRemoved(2),
    ConnectionRejected(3);

    companion object {
        val values = MonitorEventType.values()

        /**
         * Scans the cached values. For example, from(2) gives ConnectionRemoved, and any code
         * outside 0 to 3 gives null.
         */
        fun from(value: Int): MonitorEventType? = values.find { it.type == value }
    }
}
