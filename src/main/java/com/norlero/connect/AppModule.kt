/*
 * Koin module that exposes MainActivity's class as a Class<Activity> bean.
 */
package com.norlero.connect

import android.app.Activity
import org.koin.dsl.module.applicationContext

val AppModule = applicationContext {
    bean { MainActivity::class.java as Class<Activity> }
}
