/*
 * A text view that picks its OpenSans typeface from a string attribute once, at construction,
 * defaulting to the regular weight.
 */
package com.norlero.connect.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.norlero.connect.R
import com.norlero.connect.util.Font
import kotlin.jvm.JvmOverloads

class OpenSansTextView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attributeSet, defStyleAttr) {

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.OpenSansTextView)

        // Index 0 is the first attribute of the styleable; a missing value or an unlisted name
        // falls back to regular.
        val typeface = typedArray.getString(0)?.let {
            when(it) {
                "regular" -> Font.OpenSans.regular
                "italic" -> Font.OpenSans.regular
                "semibold" -> Font.OpenSans.semibold
                "bold" -> Font.OpenSans.bold
                "light" -> Font.OpenSans.light
                else -> null
            }
        } ?: Font.OpenSans.regular

        // The typed array is returned to the pool once the string has been read.
        typedArray.recycle()

        this.typeface = typeface
    }
}
