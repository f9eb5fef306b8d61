package com.norlero.connect.features.api.exception

/**
 * Thrown when the HTTP response data cannot be decoded.
 *
 * @property requestBody The request data that was sent with the operation.
 * @property response The data in the response from the server.
 */
class ResponseDecodingError(
    private val requestBody: String,
    private val response: String
) : ApiError() {
    /**
     * Interpolation happens before trimIndent, so multi-line bodies with less indentation reduce
     * the margin removed.
     */
    override val message: String get() = """
        Couldn't decode HTTP response data.

        Request:
        $requestBody

        Response:
        $response
        """.trimIndent()

}
