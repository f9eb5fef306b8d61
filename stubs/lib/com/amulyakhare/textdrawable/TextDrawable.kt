// Stand-in for com.amulyakhare:TextDrawable (no registry serves it): a filled circle with text
// centred on it.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Unlike the library, whose builder also offers borders, a set font size and square or
 * rounded-rectangle shapes, this stub only draws the round shape, with the text sized to half the
 * smaller side of its bounds.
 */
class TextDrawable private constructor(private val text: String, color: Int, private val builder: Builder) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = builder.textColor
        typeface = builder.font
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        canvas.drawOval(rect, fillPaint)
        textPaint.textSize = Math.min(rect.width(), rect.height()) / 2
        canvas.drawText(text, rect.centerX(), rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    override fun getIntrinsicWidth() = builder.width

    override fun getIntrinsicHeight() = builder.height

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    class Builder {
        internal var width = -1
        internal var height = -1
        internal var textColor = Color.WHITE
        internal var font: Typeface = Typeface.DEFAULT

        fun beginConfig() = this

        fun width(width: Int) = apply { this.width = width }

        fun height(height: Int) = apply { this.height = height }

        fun textColor(color: Int) = apply { textColor = color }

        fun useFont(font: Typeface) = apply { this.font = font }

        fun endConfig() = this

        fun buildRound(text: String, color: Int) = TextDrawable(text, color, this)
    }

    companion object {
        fun builder() = Builder()
    }
}
