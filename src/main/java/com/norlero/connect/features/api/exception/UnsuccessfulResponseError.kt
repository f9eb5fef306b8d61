package com.norlero.connect.features.api.exception

/**
 * Thrown when the network call returns a non-2xx response code.
 *
 * @property requestBody The request data that was sent with the operation.
 * @property code The server response code.
 */
class UnsuccessfulResponseError(private val code: Int, private val requestBody: String) : ApiError() {
    /**
     * Carries only the status code and the request, with no response body.
     */
    override val message: String get() = """
        HTTP $code error.

        Request:
        $requestBody
        """.trimIndent()
}
