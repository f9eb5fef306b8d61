/*
 * Exception thrown when the wearer is suggested as a connection.
 */
package com.norlero.connect.features.connections.exception

class CantSuggestWearerException:Exception("You can't suggest the wearer as connection")
