/*
 * Places a FrameLayout cover over a page and restyles it from CoverParams. attach stores the
 * params, hands the cover to its parent, calls the subclass's onParentAttached, then runs
 * updateLayout. updateLayout converts dp sizes to pixels and picks one of four ways to compute the
 * translation. It then applies background, border, padding, scale, rotation, opacity and z. After
 * that it calls the subclass's onParamsUpdated, and it requests a layout pass only when width or
 * height changed. Subclasses supply the two hooks and share the Cover's coverParams through
 * iCover.
 */
package com.syvonix.lib.applet.cover

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault

internal abstract class BaseCover(
    val context: Context, val iCover: Cover<out BaseCover>,
    private val cover: FrameLayout
) {
    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        // Params and tag are set before the parent is told, so a Cover parent's onCoverAdded can
        // read them. HostCoverView, for example, writes into cover.coverParams there. When the
        // parent is a Cover, this method itself does not add the view.
        iCover.coverParams = coverParams
        cover.tag = coverParams.viewId
        if (parent is Cover<*>) {
            parent.onCoverAdded(iCover)
        } else {
            parent.addView(
                cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        onParentAttached(iCover.contentView)
        updateLayout(coverParams)
    }

    fun updateLayout(coverParams: CoverParams) {
        // Only size changes set this flag. Translation, scale and alpha take effect without a
        // layout pass.
        var layout = false
        iCover.coverParams.update(coverParams)
        // Reads the params after update, not the argument. It casts layoutParams to
        // FrameLayout.LayoutParams, so the cover must already sit in a FrameLayout. When position
        // is null, size and offsets are left as they were.
        iCover.coverParams.position?.let { position ->
            (cover.layoutParams as FrameLayout.LayoutParams).let { params ->
                var width = DisplayUtils.dp2px(
                    context,
                    if ((this is CoverTextAdapter) && containsText(iCover.coverParams))
                        scaleValue(DimensionUtils.orZero(position.width).toFloat())
                    else DimensionUtils.orZero(position.width).toFloat()
                )
                var height = DisplayUtils.dp2px(
                    context,
                    DimensionUtils.orZero(position.height).toFloat()
                )
                if (width != params.width) {
                    params.width = width
                    layout = true
                }
                if (height != params.height) {
                    params.height = height
                    layout = true
                }
                val parentCover = iCover.parentCover
                // An explicit offsetTop wins and is used as is, with offsetLeft defaulting to 0.
                if (position.offsetTop != null) {
                    cover.translationX =
                        DisplayUtils.dp2px(context, DimensionUtils.orZero(position.offsetLeft).toFloat())
                            .toFloat()
                    cover.translationY =
                        DisplayUtils.dp2px(context, DimensionUtils.orZero(position.offsetTop).toFloat())
                            .toFloat()
                } else if (parentCover != null) {
                    // Inside a keyboard accessory, left and top are applied directly, even under a
                    // parent cover.
                    if (iCover.coverParams.inKeyboardAccessory == true) {
                        cover.translationX =
                            DisplayUtils.dp2px(context, DimensionUtils.orZero(position.left).toFloat())
                                .toFloat()
                        cover.translationY =
                            DisplayUtils.dp2px(context, DimensionUtils.orZero(position.top).toFloat())
                                .toFloat()
                    } else {
                        // A child at left 50 dp under a parent at left 20 dp gets px(50) - px(20),
                        // so it lands 30 dp inside the parent. Each term is rounded separately by
                        // dp2px.
                        val parentPosition = parentCover.coverParams.position
                        val parentTop =
                            DisplayUtils.dp2px(context, DimensionUtils.orZero(parentPosition?.top).toFloat())
                        val parentLeft =
                            DisplayUtils.dp2px(context, DimensionUtils.orZero(parentPosition?.left).toFloat())
                        cover.translationX =
                            DisplayUtils.dp2px(context, DimensionUtils.orZero(position.left).toFloat())
                                .toFloat() - parentLeft
                        cover.translationY =
                            DisplayUtils.dp2px(context, DimensionUtils.orZero(position.top).toFloat())
                                .toFloat() - parentTop
                    }
                } else {
                    // For a top-level cover, position is treated as relative to the web view, so
                    // the margins of the views in between are subtracted. These margins are
                    // already in pixels.
                    var translationTop = 0
                    var translationLeft = 0
                    var targetParent: ViewParent? = iCover.contentView.parent
                    (context as? Activity)?.findViewById<ViewGroup?>(R.id.fin_applet_player_window)
                        ?.let {
                            if (it is PlayerWindowView && it.isFullScreen()) {
                                // In full screen there is no margin to subtract, so the walk below
                                // is skipped.
                                targetParent = null
                            }
                        }
                    // Sum up the margins of the ancestors up to the web view.
                    while (targetParent is View && targetParent !is FinWebView) {
                        (targetParent as View).layoutParams?.let { lp ->
                            if (lp is ViewGroup.MarginLayoutParams) {
                                translationLeft += lp.leftMargin
                                translationTop += lp.topMargin
                            }
                        }
                        targetParent = (targetParent as View).parent
                    }
                    cover.translationX =
                        DisplayUtils.dp2px(context, DimensionUtils.orZero(position.left).toFloat())
                            .toFloat() - translationLeft
                    cover.translationY =
                        DisplayUtils.dp2px(context, DimensionUtils.orZero(position.top).toFloat())
                            .toFloat() - translationTop
                }
            }
        }
        iCover.coverParams.style?.let { style ->
            cover.background = createBackground(
                style.bgColor,
                ColorUtil.parseColor(style.borderColor.orDefault("#00000000")),
                DimensionUtils.orZero(style.borderWidth).toFloat(),
                DimensionUtils.orZero(style.borderRadius).toFloat()
            )
            // Clipping to the background's outline makes the rounded corners cut the content too.
            cover.outlineProvider = ViewOutlineProvider.BACKGROUND
            cover.clipToOutline = true
            style.padding?.let { padding ->
                if (padding.size > 3) {
                    cover.setPadding(
                        DimensionUtils.toPx(padding[3], context),
                        DimensionUtils.toPx(padding[0], context),
                        DimensionUtils.toPx(padding[1], context),
                        DimensionUtils.toPx(padding[2], context)
                    )
                }
            }
            // A zero scale on either axis hides the cover. Any other style update resets it to
            // VISIBLE.
            cover.visibility =
                if (style.scaleX == 0F || style.scaleY == 0F) View.GONE else View.VISIBLE
            style.scaleX?.let { scaleX -> cover.scaleX = scaleX.toFloat() }
            style.scaleY?.let { scaleY -> cover.scaleY = scaleY.toFloat() }
            style.rotate?.let { rotate -> cover.rotation = rotate.toFloat() }
            style.opacity?.let { opacity -> cover.alpha = opacity.toFloat() }
        }
        iCover.coverParams.zIndex?.let { zIndex ->
            cover.z = zIndex.toInt().toFloat()
        }
        // The subclass hook receives the caller's params, not the merged iCover.coverParams, after
        // all base properties are set.
        onParamsUpdated(coverParams)
        if (layout) {
            cover.requestLayout()
        }
    }

    private fun containsText(params: CoverParams): Boolean {
        return params.label?.content.isNotEmpty()
    }

    // Slightly enlarges widths up to 100 according to the screen density, capped at 4%.
    private fun scaleValue(value: Float): Float {
        if (value > 100) {
            return value
        } else {
            // At density 3 this gives 1.02 × 3 / 2.75 ≈ 1.113, which is capped to 1.04, so 80 dp
            // becomes 83.2. At density 2 it gives ≈ 0.742, so 80 dp becomes about 59.3.
            val param = (1f + 0.02f) * (context.resources.displayMetrics.density / 2.75f)
            val scaleW: Float = if (param - 1f > 0.04f) 1f + 0.04f else param
            return value * scaleW
        }
    }

    private fun createBackground(
        bgColor: String?,
        borderColor: Int,
        borderWidth: Float,
        radius: Float
    ): Drawable {
        val color = ColorUtil.parseColor(bgColor)
        // Radius goes through dp2px while the border width goes through DimensionUtils.toPx.
        val radiusPx = DisplayUtils.dp2px(context, radius).toFloat()
        val drawable = GradientDrawable()
        drawable.setShape(GradientDrawable.RECTANGLE)
        drawable.setCornerRadius(radiusPx)
        drawable.setStroke(DimensionUtils.toPx(borderWidth, context), borderColor)
        drawable.setColor(color)
        return drawable
    }

    /**
     * Called from attach with iCover.contentView, before the first updateLayout.
     */
    abstract fun onParentAttached(parent: FrameLayout)

    abstract fun onParamsUpdated(coverParams: CoverParams)

}
