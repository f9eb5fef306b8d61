// Stand-in for Koin 0.9's Android extensions (not served by any registry): only what the app calls.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.dsl.module.Module
import org.koin.log.Logger
import org.koin.standalone.StandAloneContext

@Suppress("UNUSED_PARAMETER")
fun ComponentCallbacks.startKoin(application: Application, modules: List<Module>, logger: Logger) =
    StandAloneContext.startKoin(application, modules)

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { get<T>() }

inline fun <reified T : Any> ComponentCallbacks.get(): T = StandAloneContext.resolve(T::class.java)
