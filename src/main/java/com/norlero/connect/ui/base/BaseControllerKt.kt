@file:JvmName("BaseControllerKt")

package com.norlero.connect.ui.base

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/**
 * The same handler type is used for push and pop, so going back plays the mirror of the forward
 * animation.
 */
fun Controller.withHorizontalTransaction(): RouterTransaction {
    return RouterTransaction.with(this)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())
}

fun Controller.withFadeTransaction(): RouterTransaction {
    return RouterTransaction.with(this)
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())
}

/**
 * Follows parentController up to the outermost controller and returns its router, not the child
 * router this controller may sit in.
 */
val Controller.rootRouter: Router
    get() {
        var targetController = this

        while (targetController.parentController != null) {
            // Re-reads parentController, which the loop condition just found non-null.
            targetController = targetController.parentController!!
        }
        return targetController.router
    }
