/*
 * Wraps a possibly null value. from returns None for null and Some otherwise, and reading value on
 * a Some throws if its element is null.
 */
package com.norlero.connect.common.util

sealed class Optional<out T> {

    abstract val value: T?

    data class Some<T: Any>(val element: T?): Optional<T>() {
        override val value: T get() = element!!
    }

    object None: Optional<Nothing>() {
        override val value: Nothing? get() = null
    }

    companion object {
        fun <T: Any> from(any: T?): Optional<T> =
                if (any != null) Some(any) else None

        fun <T: Any> empty(): Optional<T> = None
    }
}
