/*
 * Looks up a band id through the connect.lookup call and maps the reply to UbinLookupResponse,
 * whose result carries the ubin string.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class UbinLookupOperation(bandId: String) : BaseOperation<UbinLookupRequest, UbinLookupResponse>() {

    override val request = UbinLookupRequest(bandId)

    override fun mapToResponse(map: JsonObject): UbinLookupResponse = UbinLookupResponse(map)

}
