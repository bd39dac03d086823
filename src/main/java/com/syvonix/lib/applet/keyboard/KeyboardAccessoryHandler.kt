/*
 * Keeps keyboard accessory views for one page, one per input id, inside a shared layout, and
 * reports each call's outcome through the page's callback. Each insert, update or remove call
 * parses its JSON with Gson, changes the view map and the layout's children together so they
 * match, then calls notifySuccess or notifyFailure with the caller's callback id. Showing one
 * accessory hides every other one, and the layout's own visibility follows shows, hides and the
 * removal of the last accessory. onDestroy empties both the layout and the map.
 */
package com.syvonix.lib.applet.keyboard

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore

class KeyboardAccessoryHandler(
    private val pageCore: PageCore,
    private val keyboardAccessoryLayout: KeyboardAccessoryLayout
) : KeyboardAccessoryApi {

    companion object {
        private const val TAG = "KeyboardAccessory"
    }

    /**
     * Keyed by inputId and kept in step with the children of keyboardAccessoryLayout, so a view
     * removed from one must also be removed from the other.
     */
    private val keyboardAccessories: MutableMap<Long, KeyboardAccessoryView> by lazy { mutableMapOf<Long, KeyboardAccessoryView>() }
    private val context: Context by lazy { pageCore.context }
    private val gSon: Gson by lazy {
        Gson()
    }

    override fun onDestroy() {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessoryLayout.removeAllViews()
        keyboardAccessories.clear()
    }

    override fun insertKeyboardAccessory(delay: Int, paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "insertKeyboardAccessory $delay, $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            notifyFailure(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
            return
        }
        // A parse failure reports the failure and yields null, so the block below is skipped and
        // no second callback is sent.
        val params: KeyboardAccessoryParams? = try {
            gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
            null
        }
        if (params != null) {
            // An accessory already registered for the same inputId is replaced: the old view leaves
            // both the layout and the map before the new one is added.
            var keyboardAccessoryView = getKeyboardAccessoryView(params.inputId)
            if (keyboardAccessoryView != null) {
                keyboardAccessoryLayout.removeView(keyboardAccessoryView)
                keyboardAccessories.remove(params.inputId)
            }

            // The new view gets its visibility from updateVisibility before it is attached, so it
            // never appears for an input that is not current.
            keyboardAccessoryView = KeyboardAccessoryView(context, params)
            updateVisibility(params, keyboardAccessoryView!!)
            // Full width and wrap-content height, anchored to the bottom of the layout.
            keyboardAccessoryLayout.addView(
                keyboardAccessoryView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }
            )
            keyboardAccessories[params.inputId] = keyboardAccessoryView

            // Success is reported before any show, so it is sent even when showKeyboardAccessory
            // later returns false, for example in landscape.
            notifySuccess(callbackId, "insertKeyboardAccessory")

            // A delay of zero or less only registers the accessory; a positive delay shows it at
            // once and passes the delay on to the view's show.
            if (delay > 0) {
                showKeyboardAccessory(params.inputId, delay)
            }
        }
    }

    override fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "removeKeyboardAccessory $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            notifyFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
            return
        }
        val params: KeyboardAccessoryParams? = try {
            gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
            null
        }
        if (params != null) {
            // A view is only found when both inputId and id match, so an accessory with a matching
            // inputId but a different id is reported as not found.
            val keyboardAccessoryView = findAccessoryView(params)
            if (keyboardAccessoryView != null) {
                keyboardAccessoryLayout.removeView(keyboardAccessoryView)
                keyboardAccessories.remove(params.inputId)
                // Once the last accessory is gone, the whole layout is hidden.
                if (keyboardAccessories.isEmpty()) {
                    keyboardAccessoryLayout.visibility = View.GONE
                }
                notifySuccess(callbackId, "removeKeyboardAccessory")
            } else {
                notifyFailure(
                    callbackId,
                    "removeKeyboardAccessory",
                    "The keyboard-accessory was not found"
                )
            }
        }
    }

    override fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "updateKeyboardAccessory $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            notifyFailure(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
            return
        }
        val params: KeyboardAccessoryParams? = try {
            gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
            null
        }
        if (params != null) {
            val keyboardAccessoryView = findAccessoryView(params)
            if (keyboardAccessoryView != null) {
                // Visibility is recomputed from the new params before they are pushed into the
                // view.
                updateVisibility(params, keyboardAccessoryView)
                keyboardAccessoryView.updateParams(params)
                notifySuccess(callbackId, "updateKeyboardAccessory")
            } else {
                notifyFailure(
                    callbackId,
                    "updateKeyboardAccessory",
                    "The keyboard-accessory was not found"
                )
            }
        }
    }

    override fun showKeyboardAccessory(inputId: Long, delay: Int): Boolean {
        var showKeyboardAccessory = false
        // hide() is called on every accessory except the requested one, even when the requested
        // one is missing or the screen is in landscape.
        val excepts = keyboardAccessories.filterKeys { key -> key != inputId }
        excepts.forEach { (_, value) ->
            value.hide()
        }

        val keyboardAccessoryView = keyboardAccessories[inputId]
        if (keyboardAccessoryView != null) {
            // Accessories are only shown in portrait orientation
            if (context.screenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                keyboardAccessoryLayout.visibility = View.VISIBLE
                keyboardAccessoryView.show(delay)
                showKeyboardAccessory = true
            }
        }
        return showKeyboardAccessory
    }

    override fun hideKeyboardAccessory(inputId: Long) {
        // The layout is hidden even if no accessory is registered for inputId.
        keyboardAccessoryLayout.visibility = View.GONE
        val keyboardAccessoryView = keyboardAccessories[inputId]
        keyboardAccessoryView?.hide()
    }

    override fun getKeyboardAccessoryView(inputId: Long): KeyboardAccessoryView? {
        return keyboardAccessories[inputId]
    }

    /**
     * Returns the tallest visible accessory, or 0 when the layout is not visible or empty; with
     * visible heights 120 and 80 and a gone view of 200, the result is 120.
     */
    override fun getAccessoryHeight(): Int {
        if (keyboardAccessoryLayout.visibility != View.VISIBLE) {
            return 0
        }

        if (keyboardAccessories.isEmpty()) {
            return 0
        }

        return keyboardAccessories.values.maxOfOrNull {
            if (it.visibility == View.VISIBLE) it.height else 0
        }.orZero()
    }

    fun findAccessoryView(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
        val keyboardAccessoryView = getKeyboardAccessoryView(params.inputId)
        // Example: a view registered under inputId 5 with id "a" is returned for params (5, "a")
        // and not for (5, "b").
        return if (keyboardAccessoryView?.params?.id == params.id) {
            keyboardAccessoryView
        } else {
            null
        }
    }

    private fun updateVisibility(
        params: KeyboardAccessoryParams,
        keyboardAccessoryView: KeyboardAccessoryView
    ) {
        // Gone when the params ask to hide or when the page's current input is a different one;
        // visible only for the current input.
        if (params.hide || pageCore.currentInputId != params.inputId) {
            keyboardAccessoryView.visibility = View.GONE
        } else {
            keyboardAccessoryView.visibility = View.VISIBLE
        }
    }

    fun notifySuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallback(callbackId, apiOkString(apiName))
    }

    fun notifyFailure(callbackId: String?, apiName: String, errMsg: String?) {
        // A null error message is sent as an empty string.
        pageCore.invokeCallback(callbackId, apiFailString(apiName, errMsg ?: ""))
    }

}
