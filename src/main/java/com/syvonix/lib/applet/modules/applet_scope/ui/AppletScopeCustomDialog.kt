package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R

/**
 * Shows a scope view supplied by the applet side at the bottom of the screen; it is closed by its
 * owner once the view reports its result.
 */
class AppletScopeCustomDialog(activity: Activity, private val contentView: View) :
    Dialog(activity, R.style.FinCommonDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        (contentView.parent as? ViewGroup)?.removeView(contentView)
        setContentView(contentView)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }
}
