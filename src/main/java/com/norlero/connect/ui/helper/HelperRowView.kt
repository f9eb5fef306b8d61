/*
 * Shows one checklist row made of a text label and an icon for a tick, cross or empty state. The
 * label text comes from the HelperRowView styleable when XML attributes are given. Each state
 * assignment swaps the icon with an alpha animation and disables the label when the state is None.
 */
package com.norlero.connect.ui.helper

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

import com.norlero.connect.R
import kotlinx.android.synthetic.main.helper_row_item.view.*

class HelperRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val textView by lazy { helper_row_text }
    // Being lazy, the lookup first runs inside init, after the layout has been inflated.
    private val imageView by lazy { helper_row_image }

    var state: HelperCheckboxState = HelperCheckboxState.None
        set(value) {
            field = value
            syncViewWithState()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.helper_row_item, this)
        attrs?.let {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.HelperRowView, 0, 0)
            // Index 0 is the first attribute of the styleable, and the array is recycled before
            // the text is used.
            val text = ta.getText(0)
            ta.recycle()
            textView.text = text
        }
        syncViewWithState()
    }

    private fun syncViewWithState() {
        val image = state.toImageResource()
        imageView.setImageResourceWithAnimation(image)
        // Only None disables the label; Checked and Unchecked both enable it.
        textView.isEnabled = state != HelperCheckboxState.None
    }

    private fun HelperCheckboxState.toImageResource() = when(this) {
        HelperCheckboxState.None -> 0
        HelperCheckboxState.Checked -> R.drawable.ic_tick
        HelperCheckboxState.Unchecked -> R.drawable.ic_cross
    }

    private fun ImageView.setImageResourceWithAnimation(resource: Int) {
        // Resource 0, used for None, clears the image and passes false to the animation, while the
        // tick and cross ids pass true.
        val anim = HelperAlphaAnimation(resource != 0)
        setImageResource(resource)
        startAnimation(anim)
    }
}
