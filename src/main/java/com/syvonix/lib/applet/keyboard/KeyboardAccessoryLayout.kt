package com.syvonix.lib.applet.keyboard

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The layer of a page holding its keyboard accessories, each at its bottom.
 */
class KeyboardAccessoryLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
