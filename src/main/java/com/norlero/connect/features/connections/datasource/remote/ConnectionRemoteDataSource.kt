/*
 * Reads and changes the user's connections through Harrier calls, picking the call by the stored
 * profile: a wearer profile sends its band serial and any other profile sends its phone. Each
 * method wraps its body in defer, so Persistency is read when the result is subscribed, not when
 * the method is called. On the wearer path, a missing band serial fails with CredentialsError
 * before any request. Responses become either the connection list or plain completion.
 */
package com.norlero.connect.features.connections.datasource.remote

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.api.exception.CredentialsError
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.Contact

import io.reactivex.Completable
import io.reactivex.Single

class ConnectionRemoteDataSource {

    fun getConnections(): Single<List<Connection>> = Single.defer {
        when {
            Persistency.isWearerProfile -> {
                val bandSerial = Persistency.bandSerial
                if (bandSerial == null)
                    Single.error(CredentialsError())
                else
                    Harrier.getContactListWearer(bandSerial).doOnSuccess {
                        Persistency.wearerId = it.result.wearerId
                    }.map { it.result.connections }
            }
            else -> Harrier.getContactListMonitor(Persistency.profilePhone).map { it.result.connections }
        }
    }

    fun disconnect(connection: Connection): Completable = Completable.defer {
        when {
            Persistency.isWearerProfile -> {
                val bandSerial = Persistency.bandSerial
                if (bandSerial == null)
                    Completable.error(CredentialsError())
                else
                    Harrier.disconnectMonitor(connection.userId, bandSerial).ignoreElement()
            }
            else -> {
                val phone = Persistency.profilePhone
                Harrier.disconnectWearer(connection.userId, phone).ignoreElement()
            }
        }
    }

    fun addConnection(contact: Contact): Completable = Completable.defer {
        when {
            Persistency.isWearerProfile -> {
                val bandSerial = Persistency.bandSerial
                if (bandSerial == null)
                    Completable.error(CredentialsError())
                else
                    Harrier.addMonitor(bandSerial, contact.phone, contact.name).ignoreElement()
            }
            else -> {
                val phone = Persistency.profilePhone
                Harrier.addWearer(phone, contact.phone).ignoreElement()
            }
        }
    }

    fun acceptOrDeclineConnection(connection: Connection, accept: Boolean): Completable = Completable.defer {
        when {
            // Only a wearer can answer a connection request; a monitor profile gets an error
            // without any network call, and accept is passed on unchanged.
            Persistency.isWearerProfile -> {
                val bandSerial = Persistency.bandSerial
                if (bandSerial == null)
                    Completable.error(CredentialsError())
                else
                    Harrier.confirmMonitorConnection(bandSerial, connection.userId, accept).ignoreElement()
            }
            else -> Completable.error(Exception("A monitor can't accept another monitor"))
        }
    }

    /**
     * Sends whatever the profile type, using the profile phone and the wearer id the caller gives;
     * it never checks isWearerProfile or the band serial.
     */
    fun shareConnection(contact: Contact, wearerId: Long): Completable = Completable.defer {
        Harrier.sendMonitorSuggestion(Persistency.profilePhone,
            wearerId,
            contact.phone,
            contact.name).ignoreElement()
    }
}
