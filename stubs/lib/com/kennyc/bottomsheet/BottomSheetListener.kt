// Stand-in for com.kennyc:bottomsheet 1.x's listener (no registry serves it), see BottomSheet.
package com.kennyc.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(sheet: BottomSheet)

    fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem?)

    fun onSheetDismissed(sheet: BottomSheet, reason: Int)
}
