package com.norlero.connect.features.api.exception

/**
 * Represents the error thrown when there is no band serial associated to the wearer
 * for an API call. */
class CredentialsError : ApiError() {
    /**
     * The message is fixed text and carries no serial or wearer detail.
     */
    override val message: String get() = "No band serial associated to wearer"
}
