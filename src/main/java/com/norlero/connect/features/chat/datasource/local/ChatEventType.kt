/*
 * Integer codes stored in the chat events type column.
 */
package com.norlero.connect.features.chat.datasource.local

enum class ChatEventType(val type: Int) {
    message(0),
    alert(1),
    buzz(2),
    monitorEvent(3);

    companion object {
        val values = values()
    }

}
