package com.syvonix.lib.applet.modules.applet_scope.ui

import android.view.View
import android.view.animation.Animation

/** Marks the end of the page switch that slides out to the right. */
internal class OutAnimationToRightListener(private val dialog: AppletSubscribeMessageDialog) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        dialog.isInAnimation = false
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}

/** Marks the end of the page switch that slides in from the right. */
internal class InAnimationFromRightListener(private val dialog: AppletSubscribeMessageDialog) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        dialog.isInAnimation = false
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}

/** Takes taps on the notice-types row so they do not reach the views behind it. */
internal object NoticeTypesClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
