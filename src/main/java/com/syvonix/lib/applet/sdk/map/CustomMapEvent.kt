package com.syvonix.lib.applet.sdk.map

import androidx.fragment.app.Fragment

/** Host hook drawing the applets' native maps itself. */
interface CustomMapEventHandler {

    fun handleInsertMap(params: String): HandleResult?

    fun handleRemoveMap(mapIds: List<String>): HandleResult?

    fun handleUpdateMap(params: String): HandleResult?

    fun handleUpdateMapMarkers(params: String): HandleResult?

    /** A handler's answer; a non-null error message fails the call. */
    open class HandleResult(private val errMsg: String? = null) {
        fun getErrMsg(): String? = errMsg
    }

    /** Answer of handleInsertMap: the fragment that shows the map. */
    class InsertResult(private val mapFragment: Fragment) : HandleResult() {
        fun getMapFragment(): Fragment = mapFragment
    }
}

/** Where the host registers its CustomMapEventHandler. */
object CustomMapEventHelper {
    private var eventHandler: CustomMapEventHandler? = null

    @JvmStatic
    fun getEventHandler(): CustomMapEventHandler? = eventHandler

    @JvmStatic
    fun setEventHandler(handler: CustomMapEventHandler?) {
        eventHandler = handler
    }
}
