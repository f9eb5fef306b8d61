/*
 * Maps each kind of status update to the Int code it carries. Codes 4, 16 and 17 are skipped, so
 * from BluetoothOff onward the ordinal no longer equals the value.
 */
package com.norlero.connect.features.api.model

enum class StatusUpdateType(val value: Int) {
    GeneralUpdate(0),
    Panic(1),
    Fall(2),
    Activity(3),
    BluetoothOff(5),
    BluetoothOn(6),
    BandOutOfRange(7),
    BandInRange(8),
    FwUpgradeInitiated(9),
    FwUpgradeCompleted(10),
    FwUpgradeFailed(11),
    FwUpgradeRequest(12),
    FwUpgradeCancelled(13),
    AppCrashed(14),
    FwUpgradeAborted(15),
    AppKilled(18),
    NotificationReceived(19),
    LocationUpdate(20),
    BandConnectionFailedManyTimes(21),
    BandNotFoundForALongPeriod(22)
}
