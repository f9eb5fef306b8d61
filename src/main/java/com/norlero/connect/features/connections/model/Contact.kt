/*
 * Pairs a name with a phone; accepted is false unless a value is passed.
 */
package com.norlero.connect.features.connections.model

data class Contact(
    val name: String,
    val phone: String,
    val accepted: Boolean = false
)
