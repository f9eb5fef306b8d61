// Stand-in for Koin 0.9's definition context (not served by any registry): only what the app calls.
package org.koin.dsl.context

import org.koin.standalone.StandAloneContext

class Context {
    /** Declares a lazy singleton under the type the definition returns. */
    inline fun <reified T : Any> bean(noinline definition: () -> T) =
        StandAloneContext.declare(T::class.java, definition)

    inline fun <reified T : Any> get(): T = StandAloneContext.resolve(T::class.java)
}
