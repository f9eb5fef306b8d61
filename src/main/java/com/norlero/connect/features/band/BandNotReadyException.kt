/*
 * Exception whose message embeds the band device's toString() form.
 */
package com.norlero.connect.features.band

class BandNotReadyException(bandDevice: BandDevice) : Exception("Band $bandDevice is not ready")
