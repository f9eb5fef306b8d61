package com.norlero.connect.features.alert.model

/**
 * Norlero API alert state
 */
enum class AlertState { 
	pending,
    cleared,
    cancelled;

	companion object {
		/**
		 * Cached once, since each values() call allocates a new array.
		 */
		val values = values()
	}
}
