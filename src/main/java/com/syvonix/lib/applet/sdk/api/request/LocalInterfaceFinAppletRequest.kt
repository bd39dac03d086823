/*
 * Builds an applet launch request of the LOCAL_INTERFACE type from an API server and an app id.
 * Callers set optional fields through chainable setters that return the same instance.
 * toFinAppInfo then takes the base class's result and copies onto it the app id, the type name,
 * the app type value, the start params, the extra data and the debug info.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.DebugInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

class LocalInterfaceFinAppletRequest(apiServer: String, appId: String) :
    IFinAppletRequest() {

    val appId: String

    val apiServer: String
    override val type: Type get() = Type.LOCAL_INTERFACE

    /**
     * Defaults to RELEASE; because the setter is private, only setAppType changes it.
     */
    var appType = FinAppletType.RELEASE
        private set

    var startParams: FinAppInfo.StartParams? = null
        private set

    var extraData: MutableMap<String, Any>? = null
        private set

    var debugInfo: DebugInfo? = null
        private set

    fun setAppType(value: FinAppletType): LocalInterfaceFinAppletRequest {
        appType = value
        return this
    }

    fun setDebugInfo(value: DebugInfo): LocalInterfaceFinAppletRequest {
        debugInfo = value
        return this
    }

    fun setExtraData(value: MutableMap<String, Any>?): LocalInterfaceFinAppletRequest {
        extraData = value
        return this
    }

    // Chainable variant of the base class's setForceUpdate
    fun setForceUpdate2(value: Boolean): LocalInterfaceFinAppletRequest {
        setForceUpdate(value)
        return this
    }

    fun setStartParams(value: FinAppInfo.StartParams?): LocalInterfaceFinAppletRequest {
        startParams = value
        return this
    }

    /**
     * Runs after the property declarations and assigns the constructor arguments to the vals
     * declared without initializers.
     */
    init {
        this.apiServer = apiServer
        this.appId = appId
    }

    internal override fun toFinAppInfo(): FinAppInfo {
        return super.toFinAppInfo().also {
            it.appId = appId
            // Stores the enum constant's name, so the value here is "LOCAL_INTERFACE".
            it.requestType = type.name
            it.appType = appType.value
            it.startParams = startParams
            it.extraData = extraData
            it.debugInfo = debugInfo
        }
    }
}
