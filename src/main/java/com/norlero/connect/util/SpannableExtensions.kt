/*
 * Applies a typeface span to whatever text the builder action appends.
 */
package com.norlero.connect.util

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder

inline fun SpannableStringBuilder.typeface(typeface: Typeface, builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    val span = TypefaceSpan(typeface)
    // Records the start offset before appending, so the span covers exactly the newly added text.
    val length = length
    builderAction(this)
    setSpan(span, length, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}
