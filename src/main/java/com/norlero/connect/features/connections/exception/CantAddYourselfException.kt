/*
 * Exception thrown when a user tries to add themselves as a connection.
 */
package com.norlero.connect.features.connections.exception

class CantAddYourselfException:Exception("You can't add yourself as connection")
