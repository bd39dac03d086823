/*
 * Computes the bounding rect of the capsule menu button container in dp. Both rect methods read
 * the container's pixel size and on-screen x, and subtract the host container view's left padding
 * and margin. They take the enclosing CapsuleView's top as the vertical offset, then divide by
 * density and truncate. They differ in how left is shifted when window and screen widths differ,
 * and in when the status bar height is added to top.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.screenWidth
import com.syvonix.lib.applet.modules.ext.windowWidth

internal class MenuHandler(private val host: Host) {

    private val activity = host.activity

    private val resources by lazy {
        activity.resources
    }

    /**
     * Walks up the parent chain to the nearest CapsuleView. The button container must sit inside
     * one, otherwise the cast fails once the walk reaches a non-View parent.
     */
    private fun findCapsuleView(view: View): View {
        val parent = view.parent
        if (parent is CapsuleView) {
            return parent
        }
        return findCapsuleView(parent as View)
    }

    /**
     * Reports both variants for the current orientation under the horizontal and vertical keys. If
     * a put throws, the object is returned with whatever was added before it.
     */
    fun getMenuButtonBoundingClientRect2(buttonContainer: View): JSONObject {
        val screenOrientation = activity.screenOrientation()
        val rect = JSONObject()
        try {
            rect.put("horizontal", getLandscapeRect(buttonContainer, screenOrientation))
            rect.put("vertical", getPortraitRect(buttonContainer, screenOrientation))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        FLog.d(TAG, "getMenuButtonBoundingClientRect:$rect")
        return rect
    }

    fun getPortraitRect(buttonContainer: View, screenOrientation: Int): JSONObject {
        // 屏幕密度
        val density = resources.displayMetrics.density
        // Sizes are in pixels. Dividing by density and truncating gives dp, e.g. 262px at density
        // 2.75 is 95.27, so the width is 95.
        val viewWidth = buttonContainer.width
        val viewHeight = buttonContainer.height
        // 宽度
        val width = (viewWidth / density).toInt()
        // 高度
        val height = (viewHeight / density).toInt()
        val locations = IntArray(2)
        buttonContainer.getLocationOnScreen(locations)
        val p = host.getContainerView().layoutParams as? ViewGroup.MarginLayoutParams
        val marginLeft = DimensionUtils.orZero(p?.leftMargin)
        // offsetX is the button's x measured from the container view's content edge, e.g. screen x
        // 900 minus padding 0 and margin 40 gives 860.
        val offsetX = (locations[0] - host.getContainerView().paddingLeft) - marginLeft
        val marginTop = findCapsuleView(buttonContainer).top
        // In landscape, left reduces to offsetX + windowWidth - screenWidth: with offsetX 1700,
        // window 2000 and screen 2400 it is 1300px before the dp conversion. Right and bottom are
        // added from the already truncated dp values.
        val rect = JSONObject()
        // left
        val left = ((if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            (host.activity.windowWidth() - (host.activity.screenWidth() - (offsetX + viewWidth)) - viewWidth).toFloat()
        } else {
            offsetX.toFloat()
        }) / density).toInt()
        // top
        val top = ((if (activity.isTablet()) {
            // On tablets whose window config orientation is landscape, the status bar height is
            // left out of top. Every other case adds it to the capsule's top.
            if (host.getWindowConfig()?.orientation == "landscape") marginTop.toFloat() else (activity.getStatusBarHeightInPixel() + marginTop).toFloat()
        } else {
            (activity.getStatusBarHeightInPixel() + marginTop).toFloat()
        }) / density).toInt()
        // right
        val right = left + width
        // bottom
        val bottom = top + height
        // Exceptions while filling the object are only printed, so the caller may get a partly
        // filled rect.
        try {
            rect.put("width", width)
                .put("height", height)
                .put("left", left)
                .put("top", top)
                .put("right", right)
                .put("bottom", bottom)
            FLog.d(TAG, "getMenuButtonBoundingClientRect(portrait):$rect")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rect
    }

    /**
     * Mirrors getPortraitRect with the left branches swapped: here the window-width shift applies
     * only when the orientation is not landscape.
     */
    fun getLandscapeRect(buttonContainer: View, screenOrientation: Int): JSONObject {
        // 屏幕密度
        val density = resources.displayMetrics.density
        val viewWidth = buttonContainer.width
        val viewHeight = buttonContainer.height
        // 宽度
        val width = (viewWidth / density).toInt()
        // 高度
        val height = (viewHeight / density).toInt()
        val locations = IntArray(2)
        buttonContainer.getLocationOnScreen(locations)
        val p = host.getContainerView().layoutParams as? ViewGroup.MarginLayoutParams
        val marginLeft = DimensionUtils.orZero(p?.leftMargin)
        val offsetX = (locations[0] - host.getContainerView().paddingLeft) - marginLeft
        val marginTop = findCapsuleView(buttonContainer).top
        val rect = JSONObject()
        // left
        val left = ((if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            offsetX.toFloat()
        } else {
            (host.activity.windowWidth() - (host.activity.screenWidth() - (offsetX + viewWidth)) - viewWidth).toFloat()
        }) / density).toInt()
        // top
        val top = ((if (host.finAppConfig.getUiConfig().isHideLandscapeStatusBar) {
            // When the UI config hides the status bar in landscape, top is just the capsule's
            // offset within its parent.
            marginTop.toFloat()
        } else {
            (activity.getStatusBarHeightInPixel() + marginTop).toFloat()
        }) / density).toInt()
        // right
        val right = left + width
        // bottom
        val bottom = top + height
        try {
            rect.put("width", width)
                .put("height", height)
                .put("left", left)
                .put("top", top)
                .put("right", right)
                .put("bottom", bottom)
            FLog.d(TAG, "getMenuButtonBoundingClientRect(landscape):$rect")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rect
    }

    companion object {
        private const val TAG = "MenuHandler"
    }

}
