/*
 * Groups up to four alerts by priority; any slot may be null.
 */
package com.norlero.connect.features.alert.model

data class AlertsByPriority(
		val critical: Alert?,
		val zones: Alert?,
		val lowPriority: Alert?,
		val lastCleared: Alert?)
