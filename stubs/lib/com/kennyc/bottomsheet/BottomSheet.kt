// Stand-in for com.kennyc:bottomsheet 1.x (no registry serves it): a dialog that lists the items of
// a menu resource and tells its BottomSheetListener which one was picked.
package com.kennyc.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupMenu

/**
 * Unlike the library's sheet, which slides up from the bottom of the screen, this is a plain
 * centred dialog that lists only the titles of the menu's visible items, with no icons or grid.
 */
class BottomSheet private constructor(context: Context, menuRes: Int, title: CharSequence?, listener: BottomSheetListener?) : Dialog(context) {
    private var itemSelected = false

    init {
        val menu = PopupMenu(context, View(context)).apply { inflate(menuRes) }.menu
        val items = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }
        val list = ListView(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.map { it.title })
        list.setOnItemClickListener { _, _, position, _ ->
            itemSelected = true
            listener?.onSheetItemSelected(this, items[position])
            dismiss()
        }
        setTitle(title)
        setContentView(list)
        setOnShowListener { listener?.onSheetShown(this) }
        setOnDismissListener { listener?.onSheetDismissed(this, if (itemSelected) DISMISS_EVENT_ITEM_SELECTED else DISMISS_EVENT_MANUAL) }
    }

    class Builder(private val context: Context) {
        private var menuRes = 0
        private var title: CharSequence? = null
        private var listener: BottomSheetListener? = null

        fun setSheet(menuRes: Int) = apply { this.menuRes = menuRes }

        fun setTitle(titleRes: Int) = apply { title = context.getString(titleRes) }

        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        fun show(): BottomSheet = BottomSheet(context, menuRes, title, listener).also { it.show() }
    }

    companion object {
        const val DISMISS_EVENT_MANUAL = 0
        const val DISMISS_EVENT_ITEM_SELECTED = 1
    }
}
