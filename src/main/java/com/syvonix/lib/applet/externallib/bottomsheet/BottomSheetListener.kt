package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

/** Events of a BottomSheet; object is the tag given to the builder. */
interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?)

    fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int)
}
