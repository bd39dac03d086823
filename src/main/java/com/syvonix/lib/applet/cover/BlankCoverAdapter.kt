/*
 * A BaseCover adapter with no content of its own: it adds nothing to the content container and
 * ignores parameter updates.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal class BlankCoverAdapter(context: Context, iCover: Cover<BlankCoverAdapter>, coverView: FrameLayout) :
    BaseCover(context, iCover, coverView) {

    override fun onParentAttached(contentView: FrameLayout) {
        // do nothing
    }

    override fun onParamsUpdated(coverParams: CoverParams) {
        // do nothing
    }
}
