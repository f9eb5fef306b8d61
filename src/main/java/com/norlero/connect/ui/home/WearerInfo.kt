/*
 * Pairs a wearer with display flags and derives its name's capitalized first letter.
 */
package com.norlero.connect.ui.home

import com.norlero.connect.features.wearer.Wearer

data class WearerInfo(
        val wearer: Wearer,
        val showEmpty: Boolean,
        val showBadge: Boolean,
) {
    val capital = wearer.name.takeIf { it.isNotEmpty() }?.take(1)?.capitalize() ?: ""
}
