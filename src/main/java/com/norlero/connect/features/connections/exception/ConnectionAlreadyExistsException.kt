/*
 * Exception whose message reports that a contact with that number exists.
 */
package com.norlero.connect.features.connections.exception

class ConnectionAlreadyExistsException:Exception("We found a contact with that number")
