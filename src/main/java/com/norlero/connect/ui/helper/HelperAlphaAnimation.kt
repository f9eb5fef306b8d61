/*
 * Fades a view in, alpha 0 to 1, or out, 1 to 0, over 250 ms, and keeps the final alpha.
 */
package com.norlero.connect.ui.helper

import android.view.animation.AlphaAnimation

class HelperAlphaAnimation(fadeIn: Boolean) : AlphaAnimation(
    if (fadeIn) 0f else 1f,
    if (fadeIn) 1f else 0f
) {
    init {
        duration = 250 // Duration of the fade
        fillAfter = true
    }
}
