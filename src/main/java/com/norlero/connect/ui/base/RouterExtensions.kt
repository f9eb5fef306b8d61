/*
 * Renders a router's backstack as one comma-separated line of controller class names, each
 * followed by its non-empty args and, recursively, its child routers' backstacks in braces.
 */
package com.norlero.connect.ui.base

import com.bluelinelabs.conductor.Router

fun Router.printableBackstack(): String =
        backstack.joinToString(separator = ", ") { transaction ->
            with(transaction.controller()) {
                val childRoutersText = childRouters
                        .takeIf { it.isNotEmpty() }
                        ?.joinToString(", ", " { ", " }") { it.printableBackstack() }
                        .orEmpty()

                val argsText = args.takeIf { !it.isEmpty() }?.let { "@$it" }.orEmpty()
                "${this::class.java.simpleName}$argsText$childRoutersText"
            }
        }
