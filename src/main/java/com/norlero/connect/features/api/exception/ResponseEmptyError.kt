package com.norlero.connect.features.api.exception

/**
 * Thrown when the server returns nothing.
 *
 * @property requestBody The request data that was sent with the operation.
 */
class ResponseEmptyError(
    private val requestBody: String
) : ApiError() {
    /**
     * Holds only the request, since there is no response text to show.
     */
    override val message: String get() = """
        HTTP Response was empty.

        Request:
        $requestBody
        """.trimIndent()

}
