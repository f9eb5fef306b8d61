package com.norlero.connect.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.norlero.connect.util.dpToPx

/**
 * A row of dots, one per page, the current page's dot in blue.
 */
class PageIndicator @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attributeSet, defStyleAttr) {

    // Sign-up's pages (name, phone, scan or code, code or connections) unless setPageCount says otherwise.
    private var pageCount = 4
    private var currentPage = 0
    private val radius = 4.dpToPx.toFloat()
    private val spacing = 16.dpToPx.toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setPageCount(count: Int) {
        pageCount = count
        requestLayout()
        invalidate()
    }

    // The dots switch at once, with or without animate.
    fun setCurrentPage(page: Int, animate: Boolean) {
        currentPage = page
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((pageCount * spacing).toInt(), widthMeasureSpec),
                resolveSize((radius * 2).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val start = (width - (pageCount - 1) * spacing) / 2
        for (page in 0 until pageCount) {
            paint.color = if (page == currentPage) 0xFF1E88E5.toInt() else 0xFFBDBDBD.toInt()
            canvas.drawCircle(start + page * spacing, height / 2f, radius, paint)
        }
    }
}
