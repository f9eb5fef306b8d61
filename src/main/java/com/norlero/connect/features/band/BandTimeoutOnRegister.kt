/*
 * Exception with no message or cause; its meaning comes only from its type.
 */
package com.norlero.connect.features.band

class BandTimeoutOnRegister : Exception()
