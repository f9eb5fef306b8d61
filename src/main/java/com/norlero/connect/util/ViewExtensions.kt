/*
 * Shorthand View extensions for setting visibility.
 */
package com.norlero.connect.util

import android.view.View

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}

/**
 * False yields GONE, not INVISIBLE, so the view frees its layout space.
 */
inline fun View.visibleIf(block: () -> Boolean) {
    visibility = if(block()) {
        View.VISIBLE
    } else {
        View.GONE
    }
}
