package com.norlero.connect.features.api.exception

/**
 * Thrown when the server response cannot be parsed by the JSON Converter.
 *
 * @property requestBody The request data that was sent with the operation.
 * @property response The data in the response from the server.
 * @property operation The description of the API operation. */
class JSONMappingError(
    private val requestBody: String,
    private val response: String,
    private val operation: String,
    private val originalError: Exception
) : ApiError() {
    /**
     * Built on every read. Values are spliced in before trimIndent, so unindented lines in the
     * request or response change how much indent is stripped.
     */
    override val message: String
        get() = """
        Couldn't parse response contents in $operation.

        Request:
        $requestBody

        Response:
        $response

        Original error:
        $originalError
        """.trimIndent()


}
