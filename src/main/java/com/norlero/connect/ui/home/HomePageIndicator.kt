/*
 * A horizontal row of round letter avatars, one per WearerInfo, acts as a page indicator and
 * reports taps through Listener. The avatar for the current page is blue, the others grey, and a
 * red badge dot shows per item. setItems grows or shrinks the child frames to match the list and
 * rebinds all of them, while setCurrentPage rebinds only the old and new page. In each frame,
 * child 0 is the avatar and child 1 the badge, an order bind relies on.
 */
package com.norlero.connect.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.amulyakhare.textdrawable.TextDrawable
import com.norlero.connect.R
import com.norlero.connect.util.dpToPx

class HomePageIndicator
@JvmOverloads
constructor(context: Context,
            attributeSet: AttributeSet? = null,
            defStyleAttr: Int = 0,
            defStyleRes: Int = 0) : LinearLayout(context, attributeSet, defStyleAttr, defStyleRes) {
    interface Listener {
        fun onPageClicked(position: Int)
    }

    // Pixel sizes, converted from dp once per instance.
    private val frameSize = 48.dpToPx
    private val badgeSize = 12.dpToPx
    private val margins = 4.dpToPx
    // Starts at 0, so the first item is highlighted before any setCurrentPage call.
    private var currentPage = 0
    private var items: List<WearerInfo> = emptyList()
    var listener: Listener? = null

    fun setItems(items: List<WearerInfo>) {
        // Reference check only: the same list instance, even if mutated, skips the update, while
        // an equal new list rebuilds.
        if (this.items === items)
            return

        this.items = items
        val itemSize = items.size

        // Children are added and removed only at the end; with 5 children and 3 items, indices 4
        // and 3 go. Each kept frame's captured click index therefore still matches its position.
        while (childCount > itemSize)
            removeViewAt(childCount - 1)

        while (childCount < itemSize)
            addView(createPage(childCount))

        // currentPage is not clamped here, so if it now lies past the last item, no page is
        // highlighted.
        items.indices.forEach { bind(getPageAt(it), it) }
    }

    fun setCurrentPage(index: Int) {
        if (index < 0 || childCount <= index)
            return

        val previousPage = currentPage
        if (index == previousPage)
            return

        currentPage = index
        // The previous page may have been removed by a shrinking setItems, hence the range check.
        if (previousPage in 0 until childCount)
            bind(getPageAt(previousPage), previousPage)
        bind(getPageAt(index), index)
    }

    private fun getPageAt(index: Int) = getChildAt(index) as ViewGroup

    private fun createPage(index: Int): View {
        val frame = FrameLayout(context)
        frame.layoutParams = FrameLayout.LayoutParams(frameSize, frameSize)

        val imageView = ImageView(frame.context)
        imageView.layoutParams = FrameLayout.LayoutParams(frameSize, frameSize)
        imageView.setPadding(margins, margins, margins, margins)

        frame.addView(imageView)

        val badge = ImageView(frame.context)
        badge.setBackgroundResource(R.drawable.ic_background_circle_red)

        val params = FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END)
        params.setMargins(0, margins, margins, 0)
        badge.layoutParams = params
        frame.addView(badge)

        // index is captured once, so this frame always reports the position it was created for.
        frame.setOnClickListener { listener?.onPageClicked(index) }

        return frame
    }

    // getOrNull leaves a view unchanged when its position has no item.
    private fun bind(view: ViewGroup, position: Int) {
        items
            .getOrNull(position)
            ?.let {
                val imageView = view.getChildAt(0) as ImageView
                val badge = view.getChildAt(1)

                val colorRes = if (currentPage == position)
                    R.color.appBlue
                else
                    R.color.grey

                // A new round drawable of frameSize is built on every bind, showing the item's
                // capital on the chosen color.
                val drawable = TextDrawable.builder()
                    .beginConfig()
                    .width(frameSize)
                    .height(frameSize)
                    .textColor(Color.WHITE)
                    .useFont(Typeface.DEFAULT)
                    .endConfig()
                    .buildRound(it.capital, ContextCompat.getColor(context, colorRes))
                badge.visibility = if (it.showBadge) View.VISIBLE else View.GONE
                imageView.setImageDrawable(drawable)
            }
    }
}
