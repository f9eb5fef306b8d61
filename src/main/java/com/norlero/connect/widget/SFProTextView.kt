/*
 * A text view that sets one of seven named SFPro styles from a string attribute during
 * construction, defaulting to regular.
 */
package com.norlero.connect.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.norlero.connect.R
import com.norlero.connect.util.Font
import kotlin.jvm.JvmOverloads

class SFProTextView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attributeSet, defStyleAttr) {

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SFProTextView)

        // Reads the styleable's first attribute; for example "heavy" gives Font.SFPro.heavy, while
        // null or "thin" end at the regular fallback.
        val typeface = typedArray.getString(0)?.let {
            when(it) {
                "regular" -> Font.SFPro.regular
                "italic" -> Font.SFPro.italic
                "medium" -> Font.SFPro.medium
                "semibold" -> Font.SFPro.semibold
                "bold" -> Font.SFPro.bold
                "heavy" -> Font.SFPro.heavy
                "light" -> Font.SFPro.light
                else -> null
            }
        } ?: Font.SFPro.regular

        // Recycled before the typeface is applied, since only the local result is still needed.
        typedArray.recycle()

        this.typeface = typeface
    }
}
