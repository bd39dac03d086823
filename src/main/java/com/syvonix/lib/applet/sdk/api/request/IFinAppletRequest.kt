package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Base of the ways a host asks FinAppManager.startApplet to start an applet. It carries the
 * launch and display options every kind of start shares; each subclass says where the applet
 * comes from and fills in its own part of the FinAppInfo.
 */
abstract class IFinAppletRequest {

    abstract val type: Type

    var processMode = ProcessMode.MULTI
    var taskMode = TaskMode.MULTI

    @set:JvmName("setForceUpdateValue")
    var forceUpdate = false
    var reLaunchMode = ReLaunchMode.PARAMS_EXIST
    var from = 0
    var schemes: List<String>? = null
    var replaceUrlMap: Map<String, String>? = null
    var appTitle: String? = null
    var appAvatar: String? = null
    var hideMiniProgramCloseButton = false
    var hideMiniProgramMoreButton = false
    var disableTbs = false
    var enableHoleRender = false
    var enableMultiComponent = false

    /** Set through reflection (by FinAppManager) or by subclasses only. */
    var enableMultiSameApplet = false
        protected set

    /** Whether an applet shown as a component may load another applet. */
    var _componentAllowLoadApplet = false

    val isSingleTask: Boolean get() = taskMode == TaskMode.SINGLE
    val isSingleProcess: Boolean get() = processMode == ProcessMode.SINGLE

    fun setForceUpdate(value: Boolean) {
        forceUpdate = value
    }

    /** The info shared by every kind of request; subclasses add the applet's identity. */
    internal open fun toFinAppInfo(): FinAppInfo {
        return FinAppInfo().also {
            it.requestType = type.name
            it.from = from
            it.schemes = schemes
            it.appTitle = appTitle
            it.appAvatar = appAvatar
            it.reLaunchMode = reLaunchMode.name
            it.isForceUpdate = forceUpdate
            it.isDisableTbs = disableTbs
            it.isEnableHoleRender = enableHoleRender
        }
    }

    enum class Type {
        REMOTE,
        LOCAL,
        LOCAL_INTERFACE,
        QRCODE,
        DECRYPT
    }

    /** In which process the applet runs: one per applet, or one shared. */
    enum class ProcessMode {
        MULTI,
        SINGLE
    }

    /** Whether the applet's activity starts a new task or reuses the single one. */
    enum class TaskMode {
        MULTI,
        SINGLE
    }

    /** When starting an applet that is already running relaunches its page. */
    enum class ReLaunchMode {
        PARAMS_EXIST,
        ONLY_PARAMS_DIFF,
        ALWAYS,
        NEVER
    }

    companion object {
        @JvmStatic
        fun fromLocalInterface(apiServer: String, appId: String): LocalInterfaceFinAppletRequest {
            return LocalInterfaceFinAppletRequest(apiServer, appId)
        }
    }
}
