package com.norlero.connect.ui.base

import android.support.v7.widget.RecyclerView
import android.view.View
import kotlinx.android.extensions.LayoutContainer

/**
 * itemView is the container, so Android Extensions lookups search only this row's view.
 */
abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view), LayoutContainer {

    /**
     * Root view used by Android Extensions for view lookups.
     */
    override val containerView: View
        get() = itemView
}
