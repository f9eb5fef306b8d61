/*
 * Maps each wearer kind to a fixed integer code.
 */
package com.norlero.connect.features.connections.model

enum class WearerType(val value:Int) {
    Band(0),
    Clip(1);

    companion object {
        /**
         * Scans the constants in order, so an unmatched code such as 2 yields null.
         */
        fun from(value: Int) = WearerType.values().firstOrNull { it.value == value }
    }
}
