// Stand-in for Koin 0.9's container (not served by any registry): beans are lazy singletons keyed
// by type, Context and Application resolve to the app, resolution is re-entrant, and nothing
// resolves before startKoin.
package org.koin.standalone

import android.app.Application
import org.koin.dsl.context.Context
import org.koin.dsl.module.Module

interface KoinComponent

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { get<T>() }

inline fun <reified T : Any> KoinComponent.get(): T = StandAloneContext.resolve(T::class.java)

object StandAloneContext {
    private var application: Application? = null
    private val definitions = HashMap<Class<*>, () -> Any>()
    private val instances = HashMap<Class<*>, Any>()

    fun startKoin(app: Application, modules: List<Module>) = synchronized(this) {
        application = app
        definitions.clear()
        instances.clear()
        modules.forEach { it.init(Context()) }
    }

    fun declare(type: Class<*>, definition: () -> Any) {
        definitions[type] = definition
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> resolve(type: Class<T>): T = synchronized(this) {
        val app = application ?: throw IllegalStateException("Koin is not started")
        if (type.isInstance(app)) return app as T
        instances[type]?.let { return it as T }
        val definition = definitions[type] ?: throw IllegalStateException("No bean for $type")
        return (definition() as T).also { instances[type] = it }
    }
}
