/*
 * An exception type carrying no message or cause of its own.
 */
package com.norlero.connect.features.band

class BandNotFoundForALongPeriod : Exception()
