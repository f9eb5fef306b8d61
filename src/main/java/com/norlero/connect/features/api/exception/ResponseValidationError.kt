package com.norlero.connect.features.api.exception

/**
 * Thrown when an API operation returns an error.
 *
 * @property requestBody The request data that was sent with the operation.
 * @property response The data in the response from the server.
 * @property operation The description of the API operation.
 */
class ResponseValidationError(private val requestBody: String, private val response: String, private val operation: String) : ApiError() {
    /**
     * The getter always returns text. The operation name comes first, so the first line names the
     * failing call.
     */
    override val message: String? get() = """
        $operation returned an error.

        Request:
        $requestBody

        Response:
        $response
        """.trimIndent()
}
