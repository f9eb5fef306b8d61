package com.norlero.connect.features.api.util

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.exception.CredentialsError

/**
 * Checks wearer credentials and dictates the proper agent for an operation.
 *
 * @param wearerId If it's zero, the app is running in Wearer mode. Anything else is Monitor mode.
 * @param asWearer This lambda can use the band's serial number as the input.
 * @param asMonitor This lambda can use the profile's phone number as the input.
 */
 fun <T> wearerOperation(wearerId: Long, asWearer: (String) -> T, asMonitor: (String) -> T): T =
   if (wearerId == 0L) {
       // Wearer mode needs a stored band serial. Without one, CredentialsError is thrown before
       // asWearer runs.
       asWearer(Persistency.bandSerial ?: throw CredentialsError())
   } else {
       // Monitor mode never checks the band serial.
       asMonitor(Persistency.profilePhone)
   }
