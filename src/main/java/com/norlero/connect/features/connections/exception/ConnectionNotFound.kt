/*
 * Exception whose message reports that a connection was not found.
 */
package com.norlero.connect.features.connections.exception

class ConnectionNotFound:Exception("Connection not found")
