/*
 * Holds a device contact's name, its numbers and an optional chosen number.
 */
package com.norlero.connect.features.connections.model

data class LocalContact(
    val name: String,
    val phoneNumbers: List<String>,
    val selectedPhoneNumber: String? = null,
    val isRegistered: Boolean = false
) {
    // Contacts are identified by name only
    override fun equals(other: Any?): Boolean {
        // Numbers, the chosen number and isRegistered are ignored, so a set keeps one contact per
        // name.
        return other is LocalContact && name == other.name
    }

    override fun hashCode(): Int {
        // Hashes the name alone to stay consistent with equals.
        return name.hashCode()
    }
}
