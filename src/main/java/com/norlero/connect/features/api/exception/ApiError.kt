package com.norlero.connect.features.api.exception

/** A base class to group API errors under. */
open class ApiError : Exception()
