package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * The page shown while an applet loads; its failure part shows a load error with a reload button
 * (id btnFailReload).
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    /** The loading content, hidden when the load fails. */
    abstract val loadingLayout: View

    /** The failure content, shown when the load fails. */
    abstract val failureLayout: View

    /** The navigation bar over the failure content. */
    abstract val failedNavigationBar: NavigationBar

    abstract val capsuleView: CapsuleView?

    abstract fun onLoadingFailure(title: String, message: String)
}
