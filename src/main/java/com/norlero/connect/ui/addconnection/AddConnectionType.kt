/*
 * Chooses whether a confirmed contact is added, or shared with one wearer.
 */
package com.norlero.connect.ui.addconnection

sealed class AddConnectionType {
    object AddContact : AddConnectionType()
    data class ShareContact(val wearerId: Long) : AddConnectionType()
}
