/*
 * Supplies one pager page per wearer, inflating an empty-wearer layout when the wearer's showEmpty
 * flag is set and the full wearer layout otherwise. setItems either rebuilds every page or only
 * re-renders the pages already on screen, depending on needsViewRecreation. Both creation and
 * refresh go through renderChild, which passes data to the page according to its container type.
 */
package com.norlero.connect.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import com.norlero.connect.R
import com.norlero.connect.widget.ViewPagerAdapter

class HomeAdapter(private val controller: HomeController) : ViewPagerAdapter() {

    private var wearers: List<WearerInfo> = emptyList()

    /**
     * Each page is rendered immediately after inflation, so a new page never shows blank data.
     */
    override fun createView(container: ViewGroup, position: Int): ViewContainer {
        val inflater = LayoutInflater.from(container.context)
        val view = if(wearers[position].showEmpty) {
            inflater.inflate(R.layout.home_wearer_empty, container, false)
                    .let { HomeEmptyWearerViewContainer(it, controller) }
        } else {
            inflater.inflate(R.layout.view_home_wearer, container, false)
                    .let { HomeWearerViewContainer(it, controller) }
        }
        renderChild(view, position)
        return view
    }

    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun getCount(): Int = wearers.size

    private fun renderChild(view: ViewContainer?, position: Int) {
        // A position past the end of the current list is skipped silently rather than throwing.
        val wearer = wearers.getOrNull(position) ?: return
        when(view) {
            is HomeWearerViewContainer -> view.render(wearer.wearer)
            is HomeEmptyWearerViewContainer -> view.render(wearer)
        }
    }

    fun setItems(wearers: List<WearerInfo>) {
        // This check compares list references only, so an equal but distinct list still goes
        // through the comparison below.
        if(this.wearers === wearers) return

        if(needsViewRecreation(wearers)) {
            this.wearers = wearers
            notifyDataSetChanged()
        } else {
            this.wearers = wearers
            // When the pages keep their layout, fresh data is pushed into the live containers
            // without rebuilding them.
            activeViews.forEach { (view, position) -> renderChild(view, position) }
        }
    }

    /**
     * Returns true when the count differs or any index has a different userId, suspension flag or
     * band id. For example, old [user 5, band 1] and new [user 5, band 2] forces a rebuild.
     */
    private fun needsViewRecreation(newWearers: List<WearerInfo>): Boolean {
        if(wearers.size != newWearers.size) {
            return true
        }

        wearers.forEachIndexed { index, wearerInfo ->
            val newWearerInfo = newWearers[index]
            if (wearerInfo.wearer.run {
                        userId != newWearerInfo.wearer.userId  ||
                        isAccountSuspended != newWearerInfo.wearer.isAccountSuspended ||
                        bandId != newWearerInfo.wearer.bandId
            }) {
                return true
            }
        }
        return false
    }
}
