/*
 * Lists the alert kinds and marks which ones are critical.
 */
package com.norlero.connect.features.alert.model

/**
 * Norlero API alert types
 */

enum class AlertType {  Panic,
						Fall,
						LowBattery,
						OutOfRange,
						LeftSafeZone,
						EnteredUnsafeZone,
						ChangedTravellingSpeed,
						ClipStationary;

	/**
	 * The when covers all eight constants, so a new constant must be placed here before the code
	 * compiles.
	 */
	val critical get() = when (this) {
		AlertType.Panic,
		AlertType.Fall,
		AlertType.LeftSafeZone,
		AlertType.EnteredUnsafeZone -> true

		AlertType.LowBattery,
		AlertType.OutOfRange,
		AlertType.ChangedTravellingSpeed,
		AlertType.ClipStationary -> false
	}

	companion object {
		val values = values()
	}
}
