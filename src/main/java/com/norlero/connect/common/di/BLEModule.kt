/*
 * Registers BandManager and DeviceBatteryMonitor as Koin beans, each built from a dependency
 * resolved by get().
 */
package com.norlero.connect.common.di

import com.norlero.connect.device.DeviceBatteryMonitor
import com.norlero.connect.features.band.BandManager

import org.koin.dsl.module.applicationContext

val BLEModule = applicationContext {
    bean { BandManager(get()) }
    bean { DeviceBatteryMonitor(get()) }
}
