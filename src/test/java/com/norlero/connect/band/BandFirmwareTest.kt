/*
 * Tests how BandUpdate.checkForUpdate sorts firmware version strings into up to date, soft update
 * or hard update, and that only a soft update can be skipped.
 */
package com.norlero.connect.band

import com.norlero.connect.features.band.BandUpdate
import com.norlero.connect.features.band.BandUpdate.Result.BAND_UP_TO_DATE
import com.norlero.connect.features.band.BandUpdate.Result.HARD_UPDATE
import com.norlero.connect.features.band.BandUpdate.Result.SOFT_UPDATE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BandFirmwareTest {

    @Test
    fun updateIsHardForTestBuildsSoftForOlderVersionsAndNoneOtherwise() {
        val check = { version: String? -> BandUpdate.checkForUpdate(version) }
        assertEquals(BAND_UP_TO_DATE, check("0.99.18+C1"))
        // Parts are compared as numbers, so 100 counts as newer than 99.
        assertEquals(BAND_UP_TO_DATE, check("0.100.0+C1"))
        // 2 is lower than 18, so this older version gets a soft update.
        assertEquals(SOFT_UPDATE, check("0.99.2+C1"))
        // An unknown version gets a soft update.
        assertEquals(SOFT_UPDATE, check(null))
        // A pre-release suffix, a B build tag and a missing build tag all force a hard update.
        assertEquals(HARD_UPDATE, check("0.99.18-rc1+C1"))
        assertEquals(HARD_UPDATE, check("0.99.18+B1"))
        assertEquals(HARD_UPDATE, check("0.99.18"))
        assertEquals(listOf(true, false), listOf(SOFT_UPDATE.canSkip(), HARD_UPDATE.canSkip()))
    }
}
