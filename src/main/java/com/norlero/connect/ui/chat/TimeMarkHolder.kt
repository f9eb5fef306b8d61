/*
 * Draws a time separator row. The event date is formatted twice, once as date only and once as
 * hour only, and the two strings are joined in one text view. Spans give each part its own
 * typeface, and the date string's length is the split point between them.
 */
package com.norlero.connect.ui.chat

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.ui.base.BaseViewHolder
import com.norlero.connect.util.Font
import com.norlero.connect.util.TypefaceSpan
import com.norlero.connect.util.formatter

class TimeMarkHolder(view: View) : BaseViewHolder(view) {

    fun bind(event: TimeMarkEvent) {
        // The safe calls skip binding when the container or its context is null, which leaves the
        // row's previous text in place.
        containerView
                ?.let { container ->
                    container.context?.let { context ->
                        val dateStr = event.date.formatter(context)
                                .withDate()
                                .format()
                        val timeStr = event.date.formatter(context)
                                .withHour()
                                .format()

                        val date = container.findViewById<TextView>(R.id.chat_time_mark_date_txt)
                        // Date part in semibold, time part in regular
                        val text = SpannableStringBuilder(dateStr + timeStr)

                        // Span ends are exclusive: with a 10-character date, the semibold span
                        // covers indices 0 to 9, and the regular span runs from 10 to the full
                        // length.
                        text.setSpan(
                                TypefaceSpan(Font.SFPro.semibold),
                                0,
                                dateStr.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        text.setSpan(
                                TypefaceSpan(Font.SFPro.regular),
                                dateStr.length,
                                text.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


                        date.text = text

                    }

                }
    }

}
