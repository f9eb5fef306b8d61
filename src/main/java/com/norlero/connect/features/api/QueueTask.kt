/*
 * Holds one queued API operation with an id, a retry count and a creation time; when serialized,
 * the transient reply subject is dropped and comes back null.
 */
package com.norlero.connect.features.api

import com.norlero.connect.features.api.base.BaseOperation
import com.norlero.connect.features.api.base.BaseResponse

import io.reactivex.subjects.SingleSubject

import java.io.Serializable
import java.util.Date

data class QueueTask(val id: String,
                     val operation: BaseOperation<*, *>,
                     @Transient @Suppress("UNUSED") val observer: SingleSubject<BaseResponse>? = null,
                     var retries: Int = 0,
                     @Suppress("UNUSED") val maxRetries: Int = 0,
                     var creation: Date = Date()) : Serializable {

}
