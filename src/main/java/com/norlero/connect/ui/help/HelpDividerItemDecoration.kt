package com.norlero.connect.ui.help

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.RecyclerView

/**
 * Draws a one-dp line at the bottom of each help row; separator and version rows get none.
 */
class HelpDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = 0xFFDDDDDD.toInt() }
    private val height = context.resources.displayMetrics.density

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            if (parent.getChildViewHolder(view) is HelpHolder) {
                c.drawRect(view.left.toFloat(), view.bottom - height, view.right.toFloat(), view.bottom.toFloat(), paint)
            }
        }
    }
}
