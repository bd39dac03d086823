package com.syvonix.lib.applet.picker.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * A picker shown at the bottom of the screen over its full width. Subclasses give the layout and
 * set up its views in initView.
 */
abstract class PickerDialog(context: Context) : Dialog(context),
    OrientationListenLayout.OrientationChangedListener {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        setCanceledOnTouchOutside(true)
        fitWindow()
        initView()
    }

    private fun fitWindow() {
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The screen width changed with the orientation: the picker takes the new full width.
     */
    override fun onOrientationChanged(orientation: Int) {
        fitWindow()
    }
}
