package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.Host

/**
 * The applet side's environment: the SDK config and the running hosts (the applets run in the
 * host app's process).
 */
object FinAppEnv {

    private var config: FinAppConfig? = null

    private var keepPage = false

    private val hosts = LinkedHashMap<String, Host>()

    @get:JvmName("finAppConfig")
    val finAppConfig: FinAppConfig
        get() = config ?: FinAppClient.finAppConfig ?: throw IllegalStateException("FinAppClient is not initialized")

    fun getFinAppConfig(): FinAppConfig = finAppConfig

    fun setup(finAppConfig: FinAppConfig, keepPage: Boolean) {
        config = finAppConfig
        this.keepPage = keepPage
    }

    fun register(host: Host) {
        hosts[host.appId] = host
    }

    fun unregister(host: Host) {
        if (hosts[host.appId] === host) hosts.remove(host.appId)
    }

    /** The context of the applet started last. */
    @get:JvmName("finContext")
    val finContext: FinContext? get() = hosts.values.lastOrNull()?.finContext

    fun getFinContext(): FinContext? = finContext

    fun getFinContext(appId: String): FinContext? = hosts[appId]?.finContext

    fun getAppletActivity(appId: String): Activity? = hosts[appId]?.activity

    /** Whether this process runs applets: a host is running. */
    fun isAppletProcess(): Boolean = hosts.isNotEmpty()
}
