package com.syvonix.lib.applet.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.KeyboardAccessoryParams

/**
 * One keyboard accessory: a container tagged with the accessory's id, so the cover views the page
 * puts in it find it as their parent.
 */
@SuppressLint("ViewConstructor")
class KeyboardAccessoryView(context: Context, params: KeyboardAccessoryParams) : FrameLayout(context) {

    var params: KeyboardAccessoryParams = params
        private set

    private val showTask = Runnable { visibility = View.VISIBLE }

    init {
        tag = params.id
    }

    fun updateParams(params: KeyboardAccessoryParams) {
        this.params = params
        tag = params.id
    }

    /** Shows it after delay ms, unless its params hide it. */
    fun show(delay: Int) {
        removeCallbacks(showTask)
        if (params.hide) return
        if (delay > 0) postDelayed(showTask, delay.toLong()) else showTask.run()
    }

    fun hide() {
        removeCallbacks(showTask)
        visibility = View.GONE
    }
}
