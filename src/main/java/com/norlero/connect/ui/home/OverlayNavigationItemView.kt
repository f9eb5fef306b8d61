/*
 * An image tab item for an overlay navigation bar. Setting `checked` reapplies the tint at once: a
 * light-blue multiply filter when checked, and no filter otherwise. The view sets its own tab
 * background and makes itself focusable and clickable.
 */
package com.norlero.connect.ui.home

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageView
import com.norlero.connect.R

class OverlayNavigationItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    var checked: Boolean = false
        set(value) {
            field = value
            updateImageTint()
        }

    init {
        setBackgroundResource(R.drawable.background_large_tab_item)

        isFocusable = true
        isClickable = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The tint is reapplied on attach so that the current checked state is shown.
        updateImageTint()
    }

    private fun updateImageTint() {
        val tintColor = if (checked) R.color.lightBlue else null

        if (tintColor != null) {
            setColorFilter(ContextCompat.getColor(context, tintColor), PorterDuff.Mode.MULTIPLY)
        } else {
            clearColorFilter()
        }
    }

}
