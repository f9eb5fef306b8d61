package com.norlero.connect.features.api.exception

/** Thrown when a request has reached the server but isn't authorized. */
class UnauthorizedRequestError : Exception()
