/*
 * Base pager adapter: subclasses build page views, while it attaches and detaches them and keeps a
 * list of live page keys of type ViewWithPosition.
 */
package com.norlero.connect.widget

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

abstract class ViewPagerAdapter : PagerAdapter() {

    /**
     * Holds each key returned by instantiateItem until destroyItem removes it.
     */
    private val _activeViews = mutableListOf<ViewWithPosition>()
    val activeViews: List<ViewWithPosition> get() = _activeViews

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = createView(container, position)
        container.addView(view.view)
        return ViewWithPosition(view, position).also {
            _activeViews.add(it)
        }
    }

    protected abstract fun createView(container: ViewGroup, position: Int): ViewContainer

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Throws ClassCastException if obj is not a key produced by instantiateItem.
        val view = obj as ViewWithPosition
        destroyView(container, position, view.container)
        container.removeView(view.container.view)
        // Data-class equality: removes the first entry with the same container and position.
        _activeViews.remove(view)
    }

    protected open fun destroyView(container: ViewGroup, position: Int, view: ViewContainer) {
        // NO-OP
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Compares by reference against the key's container view.
        return view === (obj as ViewWithPosition).container.view
    }

    data class ViewWithPosition(
            val container: ViewContainer,
            val position: Int
    )

    interface ViewContainer {
        val view: View
    }
}
