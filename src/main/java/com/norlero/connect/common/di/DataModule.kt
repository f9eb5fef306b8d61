/*
 * Registers the data layer as Koin singletons: a database handle, repositories built on it, a
 * wearer manager composed from three of them, and a location provider. Each get() resolves a
 * constructor argument by type when the bean is first requested.
 */
package com.norlero.connect.common.di

import com.norlero.connect.common.db.Database
import com.norlero.connect.features.activity.ActivityRepository
import com.norlero.connect.features.alert.AlertRepository
import com.norlero.connect.features.chat.ChatRepository
import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.tracking.Location
import com.norlero.connect.features.wearer.WearerManager
import org.koin.dsl.module.applicationContext

val DataModule = applicationContext {
    // Only the database's brite property is registered, so every brite = get() below receives this
    // one shared instance.
    bean { Database(get()).brite }

    bean {
        ConnectionRepository(
            context = get(),
            brite = get()
        )
    }

    bean {
        AlertRepository(
            context = get(),
            brite = get()
        )
    }

    bean {
        ChatRepository(
            brite = get()
        )
    }

    // Koin resolves these repositories lazily at get time, so the order of declarations in this
    // module does not matter.
    bean {
        WearerManager(
            context = get(),
            connectionRepository = get(),
            alertRepository = get(),
            chatRepository = get()
        )
    }

    bean {
        Location(
            context = get()
        )
    }

    bean {
        ActivityRepository(
            brite = get(),
            bandManager = get()
        )
    }
}
