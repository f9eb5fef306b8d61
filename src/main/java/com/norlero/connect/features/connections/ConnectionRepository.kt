/*
 * Keeps the user's connections in step across the remote service, the local database and the
 * device address book. Reads come from the local source, and the shared connections stream replays
 * its latest list to every subscriber. Changes are sent to the remote source, and each success
 * calls syncConnections, which copies the remote list into local storage and publishes the
 * resulting change events. Failures of remote calls are published to lastConnectionErrors: an
 * ApiError becomes an operation-specific error, and anything else becomes GenericError.
 * Constructing the repository starts a sync straight away, along with a permanent subscription
 * that feeds ConnectionNames.
 */
package com.norlero.connect.features.connections

import android.content.Context

import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.Optional
import com.norlero.connect.common.util.distinctUntilMemberChanged
import com.norlero.connect.features.alert.datasource.local.AlertLastClearedPreferences
import com.norlero.connect.features.api.exception.ApiError
import com.norlero.connect.features.connections.datasource.device.ContactDeviceDataSource
import com.norlero.connect.features.connections.datasource.local.ConnectionLocalDataSource
import com.norlero.connect.features.connections.datasource.remote.ConnectionRemoteDataSource
import com.norlero.connect.features.connections.exception.CantAddYourselfException
import com.norlero.connect.features.connections.exception.CantSuggestWearerException
import com.norlero.connect.features.connections.exception.ConnectionAlreadyExistsException
import com.norlero.connect.features.connections.exception.ConnectionNotFound
import com.norlero.connect.features.connections.model.AccountType
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.Contact
import com.norlero.connect.features.connections.model.LocalContact
import com.norlero.connect.features.connections.util.ConnectionChange
import com.norlero.connect.features.connections.util.ConnectionChangeError
import com.norlero.connect.features.connections.util.ConnectionNames
import com.norlero.connect.features.connections.util.evaluateConnectionChanges
import com.squareup.sqlbrite3.BriteDatabase

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.processors.ReplayProcessor
import io.reactivex.schedulers.Schedulers

/**
 * Only context and brite are required; each source defaults to a new instance built from them, so
 * tests can pass their own.
 */
class ConnectionRepository(
    context: Context,
    brite: BriteDatabase,
    internal val localSource: ConnectionLocalDataSource = ConnectionLocalDataSource(brite),
    internal val remoteSource: ConnectionRemoteDataSource = ConnectionRemoteDataSource(),
    private val deviceSource: ContactDeviceDataSource = ContactDeviceDataSource(context),
    private val lastClearedPreferences: AlertLastClearedPreferences = AlertLastClearedPreferences(context)
) {

    /**
     * replay(1).refCount() shares one local query among all subscribers and hands each new
     * subscriber the latest list. The subscription made in subscribeToConnections is never
     * disposed in this class, so the query stays connected.
     */
    val connections = localSource
        .getConnections()
        .replay(1).refCount()

    /**
     * Holds only the last three events, so a late subscriber gets at most three earlier changes or
     * errors; older ones are dropped.
     */
    val lastConnectionChanges = ReplayProcessor.createWithSize<ConnectionChange>(3)
    val lastConnectionErrors = ReplayProcessor.createWithSize<ConnectionChangeError>(3)

    /**
     * Both calls subscribe at construction, so building the repository starts network and database
     * work.
     */
    init {
        syncConnections()
        subscribeToConnections()
    }

    fun getWearerConnections(onlyAccepted: Boolean = true): Flowable<List<Connection>> {
        return localSource.getWearerConnections(onlyAccepted)
    }

    fun getWearerConnection(userId: Long): Flowable<Optional<Connection>> {
        return localSource.getWearerConnection(userId)
    }

    fun getMonitorConnections(): Flowable<List<Connection>> {
        return connections.map { connections ->
            connections.filter {
                it.accountType == AccountType.monitor
            }
        }
    }

    /**
     * onErrorComplete swallows any failure of the fetch or the local write. Local data then stays
     * as it was, and nothing is pushed to lastConnectionErrors.
     */
    fun syncConnections() {
        remoteSource
            .getConnections()
            .flatMap {
                localSource.syncConnections(it)
            }
            .doOnSuccess { syncResult ->
                syncResult.added.forEach {
                    // Only connections the sync reports as added get a timestamp, keyed by their
                    // userId; existing connections keep their stored date.
                    lastClearedPreferences.setLastClearedDate(it.userId, System.currentTimeMillis())
                }
            }
            .doOnSuccess {
                // Changes are pushed one by one in order. If a sync yields five changes, a later
                // subscriber replays only the last three.
                evaluateConnectionChanges(it)
                    .forEach { change -> lastConnectionChanges.onNext(change) }
            }
            .ignoreElement()
            .onErrorComplete()
            .subscribe()
    }

    fun getDeviceContacts(): Single<List<LocalContact>> {
        return deviceSource.getContacts()
    }

    fun addConnection(contact: Contact): Completable {
        // Plain string equality, so the same number written in another format passes this check.
        if (contact.phone == Persistency.profilePhone) {
            return Completable.error(CantAddYourselfException())
        }
        return localSource
            .getConnectionWithPhone(contact.phone, !Persistency.isWearerProfile)
            .flatMapCompletable {
                // This error is raised outside the inner doOnError, so a duplicate is returned to
                // the caller but never published to lastConnectionErrors.
                if (it is Optional.Some) {
                    Completable.error(ConnectionAlreadyExistsException())
                } else {
                    // The contact is written locally before the remote call. The sync runs only
                    // after the remote call succeeds. Errors here are both published and passed on
                    // to the caller, because this chain has no onErrorComplete.
                    localSource
                        .addConnection(contact)
                        .andThen(remoteSource.addConnection(contact))
                        .doOnComplete { syncConnections() }
                        .doOnError {
                            if (it is ApiError) {
                                lastConnectionErrors.onNext(ConnectionChangeError.AddError())
                            } else {
                                lastConnectionErrors.onNext(ConnectionChangeError.GenericError())
                            }
                        }
                }
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Fire-and-forget: only the remote disconnect runs here, and the local list changes through
     * the sync that follows success.
     */
    fun deleteConnection(connection: Connection) {
        remoteSource
            .disconnect(connection)
            .doOnComplete { syncConnections() }
            .doOnError {
                if (it is ApiError) {
                    lastConnectionErrors.onNext(ConnectionChangeError.RemoveError())
                } else {
                    lastConnectionErrors.onNext(ConnectionChangeError.GenericError())
                }
            }
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Takes only the first local emission for wearerId, and an empty Optional becomes
     * ConnectionNotFound. The wearer's own number is checked before the user's number. None of
     * these errors reach lastConnectionErrors.
     */
    fun shareConnection(contact: Contact, wearerId: Long): Completable {
        return getWearerConnection(wearerId)
            .firstOrError()
            .flatMapCompletable { connection ->
                when (connection) {
                    is Optional.Some -> {
                        if (contact.phone == connection.value.phoneNumber) {
                            Completable.error(CantSuggestWearerException())
                        } else if (contact.phone == Persistency.profilePhone) {
                            Completable.error(CantAddYourselfException())
                        } else {
                            remoteSource.shareConnection(contact, wearerId)
                        }
                    }
                    else -> Completable.error(ConnectionNotFound())
                }
            }
    }

    /**
     * Updates the local record only, with no remote call, and failures are silently dropped.
     */
    fun editName(phoneNumber: String, name: String) {
        localSource
            .editName(phoneNumber, name)
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    fun acceptConnection(connection: Connection) {
        acceptOrDeclineConnection(connection, true)
    }

    fun declineConnection(connection: Connection) {
        acceptOrDeclineConnection(connection, false)
    }

    /**
     * isAccept selects AcceptError or DeclineError for an ApiError. Any other error maps to
     * GenericError in both cases.
     */
    private fun acceptOrDeclineConnection(connection: Connection, isAccept: Boolean) {
        remoteSource
            .acceptOrDeclineConnection(connection, isAccept)
            .doOnComplete { syncConnections() }
            .doOnError {
                if (it is ApiError) {
                    if (isAccept)
                        lastConnectionErrors.onNext(ConnectionChangeError.AcceptError())
                    else
                        lastConnectionErrors.onNext(ConnectionChangeError.DeclineError())
                } else {
                    lastConnectionErrors.onNext(ConnectionChangeError.GenericError())
                }
            }
            .onErrorComplete()
            .subscribe()
    }

    /**
     * The comparator compares only names, so the helper judges changes in the list by name alone
     * before ConnectionNames is updated.
     */
    private fun subscribeToConnections() {
        connections
            .distinctUntilMemberChanged { c1: Connection, c2: Connection -> c1.name == c2.name }
            .doOnNext { connections -> ConnectionNames.updateConnections(connections) }
            .subscribe()
    }
}
