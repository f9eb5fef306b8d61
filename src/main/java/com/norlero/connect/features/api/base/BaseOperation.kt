/*
 * Sends one request and turns the reply into a typed response through a fixed chain of checks.
 * executeAsSingle first applies the stored secret, then requires a successful HTTP status, a
 * non-empty body, parseable JSON, a mapping by the subclass's mapToResponse and a true success
 * flag. Each failure raises its own error carrying the request body. A response that passes is
 * stored in response and reported to HarrierOperationCallback.
 */
package com.norlero.connect.features.api.base

import com.norlero.connect.common.net.Network
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.api.HarrierOperationCallback
import com.norlero.connect.features.api.exception.JSONMappingError
import com.norlero.connect.features.api.exception.ResponseDecodingError
import com.norlero.connect.features.api.exception.ResponseEmptyError
import com.norlero.connect.features.api.exception.ResponseValidationError
import com.norlero.connect.features.api.exception.UnauthorizedRequestError
import com.norlero.connect.features.api.exception.UnsuccessfulResponseError
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

import io.reactivex.Single

import java.io.Serializable
import java.text.ParseException

import timber.log.Timber

abstract class BaseOperation<RequestType : BaseRequest, ResponseType : BaseResponse>: Serializable {

    /**
     * Set only when every check passes; being transient, it is null after deserialization until
     * another execution succeeds.
     */
    @Transient var response: ResponseType? = null
        private set

    abstract val request: RequestType

    @Throws(ParseException::class)
    abstract fun mapToResponse(map: JsonObject): ResponseType

    /**
     * A null Persistency.secretKey leaves any earlier secret in place; if authentication is needed
     * and no secret exists, the chain falls to a Single failing with UnauthorizedRequestError
     * before Network.enqueue is called.
     */
    fun executeAsSingle(): Single<ResponseType> = Persistency.secretKey
            .let { if (it != null) request.secret = it }
            .takeIf { !request.needsAuthentication || request.secret != null }
            ?.let { Network.enqueue(request.build()) }
            ?.map { if (it.isSuccessful) it else throw UnsuccessfulResponseError(it.code(), request.requestBody) }
            ?.map { it.body()?.string() ?: "" }
            ?.map { if (it.isNotEmpty()) it else throw ResponseEmptyError(request.requestBody) }
            ?.map { s ->
                // Raw response text is kept for the error reports of every later step
                val o = try { parser.parse(s).obj } catch (e: Exception) { throw ResponseDecodingError(request.requestBody, s) }
                // Mapping errors name this operation's class and keep the cause, while validation
                // errors below name the response class.
                val mapped = try { mapToResponse(o) } catch (e: Exception) { throw JSONMappingError(request.requestBody, s, javaClass.simpleName, e) }
                // A response whose success flag is false is rejected here, so subscribers only
                // receive successful responses.
                if (mapped.success) mapped else throw ResponseValidationError(request.requestBody, s, mapped::class.java.simpleName)
            }
            ?.map { response = it; it }
            ?.doOnSuccess { HarrierOperationCallback.onSuccess(this) }
            ?.doOnError { Timber.d(it.message) }
            ?: Single.error(UnauthorizedRequestError())

    /**
     * Shows only the class name and hex hash code, not the request contents.
     */
    override fun toString() = "${javaClass.simpleName}@${Integer.toHexString(hashCode())}"
}
