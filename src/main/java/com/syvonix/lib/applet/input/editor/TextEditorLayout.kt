/*
 * A FrameLayout on the page core's context that holds text editor views; embedding makes it fully
 * transparent on the next UI pass.
 */
package com.syvonix.lib.applet.input.editor

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.pageview.PageCore

@SuppressLint("ViewConstructor")
class TextEditorLayout(val pageCore: PageCore) :
    FrameLayout(
        pageCore.context
    ) {

    /**
     * 将文本编辑控件隐藏
     */
    fun setEmbedded(embedded: Boolean) {
        if (embedded) {
            post {
                alpha = 0f
            }
        }
    }


}
