/*
 * Embeds map fragments in a page, each inside its own FrameLayout child whose tag is the map id.
 * Requests enter through handleEvent as an action name plus a JSON string. With no custom map
 * handler they are signed and passed to FinAppEventHandler together with eventHandler; otherwise
 * dispatchToHandler asks the custom handler first, turns the JSON into a tag, fragment and layout
 * params, and calls eventHandler itself. eventHandler adds, hides, resizes or removes containers,
 * commits fragment transactions and answers each request through pageCore.invokeCallback.
 * fragmentTags remembers inserted maps so onDetachedFromWindow can remove leftover fragments and
 * report them through removeMapFragments.
 */
package com.syvonix.lib.applet.page.mapview

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.FinAppEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.lib.applet.crypto.event.EventSigner
import com.syvonix.lib.applet.widget.AbstractHostView
import org.json.JSONObject

/**
 * Lint is silenced because the constructor takes activity and pageCore instead of the standard
 * View constructor signatures used for inflation from XML.
 */
@SuppressLint("ViewConstructor")
internal class NativeMapView(
    private val activity: FragmentActivity,
    private val pageCore: PageCore
) :
    AbstractHostView(activity) {

    /**
     * Tags of maps added by insertMap. The list stays null until the first insert, so a view that
     * never held a map skips all cleanup on detach; removeMap drops single tags and detach clears
     * the whole list.
     */
    private var fragmentTags: MutableList<String>? = null
    /**
     * Fetched once, on first use. Whether it is null decides the route in both handleEvent and
     * removeMapFragments.
     */
    private val customMapEventHandler by lazy {
        CustomMapEventHelper.getEventHandler()
    }

    private val eventHandler = object : FinEventHandler {
        override fun invoke(action: String, key: String?, value: Any?) {
            // A String value carries an error message and is answered as a failure; any other
            // value is the payload for the action, typed by the action name.
            val fromCustomEvent = value is String
            if (fromCustomEvent) {
                pageCore.invokeCallback(
                    key,
                    apiFailString(action, value as String)
                )
                return
            }
            // Walks the whole decor view tree to find out whether pageCore is still attached to
            // the activity window.
            val isNotInWindow = !ViewContainsChecker.containsView(
                activity.window.decorView as ViewGroup,
                pageCore
            );
            if (isNotInWindow) {
                // The page is no longer shown: only release a map that is being inserted
                when (action) {
                    // In this branch nothing is sent back through pageCore.invokeCallback,
                    // whatever the action.
                    action_insertNativeMap -> {
                        // Unchecked cast: the payload must be tag, fragment, and layout params
                        // with an optional hidden flag, the shape built by dispatchToHandler.
                        value as Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>
                        removeMapFragments(listOf(value.first))
                    }
                }
                return
            }
            when (action) {
                action_insertNativeMap -> {
                    value as Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>
                    insertMap(action, key, value)
                }
                action_removeNativeMap -> {
                    value as Pair<String, Fragment>
                    removeMap(action, key, value)
                }
                action_updateNativeMap -> {
                    value as Pair<String, FrameLayout.LayoutParams?>
                    updateMap(action, key, value)
                }
                // Markers need no view work here; the request is only answered as successful.
                action_updateNativeMapMarkers -> {
                    pageCore.invokeCallback(
                        key,
                        apiOkString(action)
                    )
                }
            }
        }

        // A null layoutParams, which parseLayoutParams returns when style is missing or
        // unreadable, leaves the container untouched but still answers ok.
        private fun updateMap(
            action: String,
            key: String?,
            value: Pair<String, FrameLayout.LayoutParams?>
        ) {
            val (tag, layoutParams) = value
            layoutParams?.let {
                updateChildLayoutByTag(tag, it)
            }
            pageCore.invokeCallback(
                key,
                apiOkString(action)
            )
        }

        private fun removeMap(
            action: String,
            key: String?,
            value: Pair<String, Fragment>
        ) {
            val (tag, mapFragment) = value
            // The tag is dropped so onDetachedFromWindow does not try to remove this fragment a
            // second time.
            fragmentTags?.remove(tag)
            // Only the first child with a matching tag is handled. It is hidden at once and
            // removed from this view later, from the message queue. If it was the last child, the
            // hierarchy listener then hides this view.
            for (index in 0 until childCount) {
                val mapContainer = getChildAt(index)
                if (mapContainer.tag == tag) {
                    mapContainer.visibility = GONE
                    mapContainer.post { removeView(mapContainer) }
                    break
                }
            }
            // commit() schedules the removal; the fragment goes away when the manager runs its
            // pending transactions.
            val fragmentManager = activity.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.remove(mapFragment)
            fragmentTransaction.commit()
            pageCore.invokeCallback(
                key,
                apiOkString(action)
            )
        }

        private fun insertMap(
            action: String,
            key: String?,
            value: Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>
        ) {
            val (tag, mapFragment, initValue) = value
            val (layoutParams, hidden) = initValue
            if (fragmentTags == null) {
                fragmentTags = mutableListOf()
            }
            // A tag inserted twice appears twice in the list.
            fragmentTags!!.add(tag)
            // Each map gets its own container, so the transaction below targets an id that belongs
            // to this map alone.
            val fragmentContainer = FrameLayout(context)
            if (hidden == true) {
                fragmentContainer.visibility = GONE
            }
            // Only ids above 100 are used for the map containers
            var id = View.generateViewId()
            // Keeps drawing new ids until one is above 100.
            while (id <= 100) {
                id = View.generateViewId()
            }
            fragmentContainer.id = id
            fragmentContainer.tag = tag
            // Adding the container fires onChildViewAdded, which makes this host visible even when
            // the container itself starts hidden.
            this@NativeMapView.addView(fragmentContainer, layoutParams)
            val fragmentManager = activity.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val containerViewId = fragmentContainer.id
            // replace registers the fragment under its tag. dispatchToHandler and
            // onDetachedFromWindow later find it that way with findFragmentByTag.
            fragmentTransaction.replace(
                containerViewId,
                mapFragment,
                tag
            )
            fragmentTransaction.commit()
            pageCore.invokeCallback(
                key,
                apiOkString(action)
            )
        }

        // Returns a surface for customGetSurface and null in every other case.
        override fun customInvoke(action: String, param: Any?): Any? {
            when (action) {
                action_customSetHide -> {
                    // Only a Pair of a String tag and a Boolean is acted on; any other shape is
                    // ignored.
                    val (showTag, shouldHide) = (param as? Pair<*, *>)
                        ?: return null
                    if (showTag is String && shouldHide is Boolean) {
                        // findViewWithTag searches this view and its descendants, so the container
                        // is found by its map tag.
                        val findViewWithTag = findViewWithTag<View>(showTag)
                        if (findViewWithTag != null) {
                            if (shouldHide) {
                                findViewWithTag.visibility = GONE
                            } else {
                                findViewWithTag.visibility = VISIBLE
                            }
                        }
                    }
                }
                action_customGetSurface -> {
                    // A param that is not a String yields null; otherwise the result is whatever
                    // embeddedManager returns for that tag.
                    return (param as? String)?.let { tag ->
                        pageCore.embeddedManager.getSurface(
                            tag
                        )
                    }
                }
                else -> return null
            }
            return null
        }
    }

    /**
     * Keeps this host visible only while it has children. Inserting the first map sets VISIBLE,
     * and removing the last container sets GONE.
     */
    init {
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = GONE
                }
            }
        })
    }

    /**
     * Fragments are removed with commitAllowingStateLoss because detaching can happen after the
     * activity has saved its state, when commit() would throw. The tags are then reported and
     * cleared, so a later detach does nothing.
     */
    override fun onDetachedFromWindow() {
        fragmentTags?.let { tags ->
            if (tags.isNotEmpty()) {
                for (tag in tags) {
                    val fragmentManager = activity.supportFragmentManager
                    val mapFragment = fragmentManager.findFragmentByTag(tag)
                    mapFragment?.let {
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.remove(mapFragment)
                        fragmentTransaction.commitAllowingStateLoss()
                    }
                }
                removeMapFragments(tags)
                tags.clear()
            }
        }
        super.onDetachedFromWindow()
    }

    /**
     * Returns null when there is no style object or reading it throws. Each of the four values is
     * converted from dp with dp2px. A style holding only width yields height, left and top of 0
     * before conversion.
     */
    private fun parseLayoutParams(param: JSONObject): FrameLayout.LayoutParams? {
        try {
            val styleObject = param.optJSONObject("style")
            styleObject?.let {
                val width = it.optDouble("width", 0.0).toFloat()
                val height = it.optDouble("height", 0.0).toFloat()
                val left = it.optDouble("left", 0.0).toFloat()
                val top = it.optDouble("top", 0.0).toFloat()
                val dpWidth = DisplayUtils.dp2px(context, width)
                val dpHeight = DisplayUtils.dp2px(context, height)
                val dpLeft = DisplayUtils.dp2px(context, left)
                val dpTop = DisplayUtils.dp2px(context, top)
                val layoutParams = FrameLayout.LayoutParams(dpWidth, dpHeight)
                layoutParams.leftMargin = dpLeft
                layoutParams.topMargin = dpTop
                return layoutParams
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Missing or unreadable style values fall back to 0
    private fun parseLayoutParamsOrDefault(param: JSONObject): FrameLayout.LayoutParams {
        // Unlike parseLayoutParams, it never returns null: a missing style still produces params
        // built from zeros.
        var width = 0f
        var height = 0f
        var left = 0f
        var top = 0f
        try {
            val styleObject = param.optJSONObject("style")
            if (styleObject != null) {
                width = styleObject.optDouble("width", 0.0).toFloat()
                height = styleObject.optDouble("height", 0.0).toFloat()
                left = styleObject.optDouble("left", 0.0).toFloat()
                top = styleObject.optDouble("top", 0.0).toFloat()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val layoutParams = FrameLayout.LayoutParams(
            DisplayUtils.dp2px(context, width),
            DisplayUtils.dp2px(context, height)
        )
        layoutParams.leftMargin = DisplayUtils.dp2px(context, left)
        layoutParams.topMargin = DisplayUtils.dp2px(context, top)
        return layoutParams
    }

    /**
     * Empty params are rejected before any handler is consulted. The routing choice depends only
     * on whether customMapEventHandler is null.
     */
    fun handleEvent(action: String, param: String?, key: String?) {
        if (param.isNullOrEmpty()) {
            pageCore.invokeCallback(
                key,
                apiFailString(action, "params is null or empty!")
            )
            return
        }
        if (customMapEventHandler == null) {
            // A signature over action, param and key is computed and sent along with the request.
            val signMessage = EventSigner.signEvent(action, param, key)
            FinAppEventHandler.handleEvent(
                pageCore.host, action, param, key, eventHandler, signMessage
            )
        } else {
            val mapEventHandler = customMapEventHandler
            mapEventHandler?.apply {
                dispatchToHandler(action, param, key, this)
            }
        }
    }

    /**
     * Validates the JSON and mapId, lets the custom handler act, then feeds eventHandler the
     * payload shape each action expects.
     */
    private fun dispatchToHandler(
        action: String,
        param: String,
        key: String?,
        customMapEventHandler: CustomMapEventHandler
    ) {
        // Invalid JSON is reported with the exception text, and the method then stops at the null
        // check below.
        var json: JSONObject? = null
        try {
            json = JSONObject(param)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(
                key,
                apiFailString(action, "$e")
            )
        }
        if (json == null) {
            return
        }
        // org.json's optString returns an empty string for a missing key, so an absent mapId fails
        // here.
        val mapId = json.optString("mapId")
        if (mapId.isEmpty()) {
            pageCore.invokeCallback(
                key,
                apiFailString(action, "mapId is null or empty!")
            )
            return
        }
        // Any non-null error message from the custom handler ends the request as a failure before
        // any view work.
        val handleResult: CustomMapEventHandler.HandleResult? = when (action) {
            action_insertNativeMap -> customMapEventHandler.handleInsertMap(param)
            action_removeNativeMap -> customMapEventHandler.handleRemoveMap(listOf(mapId))
            action_updateNativeMap -> customMapEventHandler.handleUpdateMap(param)
            action_updateNativeMapMarkers -> customMapEventHandler.handleUpdateMapMarkers(param)
            else -> null
        }
        handleResult?.let {
            it.getErrMsg()?.apply {
                pageCore.invokeCallback(
                    key,
                    apiFailString(action, this)
                )
                return
            }
        }
        when (action) {
            action_insertNativeMap -> {
                // Assumes handleInsertMap returned an InsertResult. Maps inserted along this path
                // never start hidden, because the flag is false.
                val insertResult = handleResult as CustomMapEventHandler.InsertResult
                val initValue = Pair(parseLayoutParamsOrDefault(json), false)
                val parameter = Triple(mapId, insertResult.getMapFragment(), initValue)
                eventHandler.invoke(action, key, parameter)
            }
            action_removeNativeMap -> {
                val supportFragmentManager = activity.supportFragmentManager
                // The fragment is found by the mapId tag that insertMap gave it with replace.
                val mapFragment = supportFragmentManager.findFragmentByTag(mapId)
                if (mapFragment == null) {
                    pageCore.invokeCallback(
                        key,
                        apiFailString(action, "map fragment not found, mapId:$mapId")
                    )
                    return
                }
                val parameter = Pair(mapId, mapFragment)
                eventHandler.invoke(action, key, parameter)
            }
            action_updateNativeMap -> {
                // A null result from parseLayoutParams is passed on; updateMap then just answers
                // ok.
                val parameter = Pair(mapId, parseLayoutParams(json))
                eventHandler.invoke(action, key, parameter)
            }
            action_updateNativeMapMarkers -> {
                eventHandler.invoke(action, key, null)
            }
        }
    }

    /**
     * Copies only width, height and the left and top margins onto the first matching child's
     * existing params, and relayouts only on a difference. For example, 200x100 changed to 200x120
     * alters just the height and triggers one requestLayout.
     */
    private fun updateChildLayoutByTag(tag: String, newLayoutParams: FrameLayout.LayoutParams) {
        for (index in 0 until childCount) {
            val childAt = getChildAt(index)
            if (childAt.tag == tag) {
                val params = childAt.layoutParams as FrameLayout.LayoutParams
                var changed = false
                if (params.width != newLayoutParams.width) {
                    params.width = newLayoutParams.width
                    changed = true
                }
                if (params.height != newLayoutParams.height) {
                    params.height = newLayoutParams.height
                    changed = true
                }
                if (params.leftMargin != newLayoutParams.leftMargin) {
                    params.leftMargin = newLayoutParams.leftMargin
                    changed = true
                }
                if (params.topMargin != newLayoutParams.topMargin) {
                    params.topMargin = newLayoutParams.topMargin
                    changed = true
                }
                if (changed) {
                    childAt.requestLayout()
                }
                break
            }
        }
    }

    /**
     * Reports the tags either as a signed customRemoveMap event, sent with a null key, or through
     * the custom handler's handleRemoveMap.
     */
    private fun removeMapFragments(tags: List<String>) {
        if (customMapEventHandler == null) {
            FinAppEventHandler.sendEvent(
                pageCore.host,
                action_customRemoveMap,
                tags,
                null,
                EventSigner.signEventWithHash(action_customRemoveMap, tags)
            )
        } else {
            // The null check above guarantees the lazy value is present here.
            customMapEventHandler!!.handleRemoveMap(tags)
        }
    }

    private object ViewContainsChecker {

        /**
         * Depth-first recursive search, comparing each ViewGroup in the tree against view.
         */
        fun containsView(viewGroup: ViewGroup, view: View): Boolean {
            if (viewGroup == view) {
                return true
            }
            val childCount = viewGroup.childCount
            for (index in 0 until childCount) {
                val child = viewGroup.getChildAt(index)
                // Only ViewGroup children are descended into and compared, so a plain View target
                // matches only when it is the root itself.
                if (child is ViewGroup) {
                    if (containsView(child, view)) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Action names matched against incoming requests; customRemoveMap is only ever sent out.
     */
    companion object {
        private const val action_insertNativeMap = "insertNativeMap"
        private const val action_removeNativeMap = "removeNativeMap"
        private const val action_updateNativeMap = "updateNativeMap"
        private const val action_updateNativeMapMarkers = "updateNativeMapMarkers"
        private const val action_customSetHide = "customSetHide"
        private const val action_customGetSurface = "customGetSurface"
        private const val action_customRemoveMap = "customRemoveMap"
    }
}
