package com.norlero.connect.features.api.exception

/**
 * Signals that an API call was enqueued because the device had no internet connection. */
class EnqueuedWhenNoConnectionError : Exception()
