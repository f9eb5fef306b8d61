// Stand-in for Koin 0.9's module DSL (not served by any registry): only what the app calls.
package org.koin.dsl.module

import org.koin.dsl.context.Context

/** A module is its bean definitions; startKoin registers them. */
class Module(val init: Context.() -> Unit)

fun applicationContext(init: Context.() -> Unit) = Module(init)
