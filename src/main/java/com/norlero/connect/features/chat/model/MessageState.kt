/*
 * Integer-coded delivery states for chat messages.
 */
package com.norlero.connect.features.chat.model

enum class MessageState(val value: Int) {
    pending(0),
    sent(1),
    error(2);

    companion object {
        val values = values()
        /**
         * Returns null for any code other than 0, 1 or 2.
         */
        fun from(value: Int) = values.find { it.value == value }
    }
}
