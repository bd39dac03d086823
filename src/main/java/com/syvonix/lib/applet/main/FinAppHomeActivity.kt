package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.lifecycleRegistry as activityLifecycleRegistry
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.utils.keyboard.ListenerRegistry
import com.syvonix.lib.applet.utils.keyboard.RulerOrientationProvider

/**
 * The screen of an applet: opens with the applet's info (or the error that stopped its start)
 * from the launcher, and shows it through its AppHost.
 */
class FinAppHomeActivity : FragmentActivity() {

    /** The screen's content area, measuring the soft keyboard over it. */
    inner class AppletContainer {
        private val keyboardProvider by lazy { RulerOrientationProvider(this@FinAppHomeActivity).also { it.show() } }

        fun contentLayout(): ListenerRegistry = keyboardProvider
    }

    private var appHost: AppHost? = null

    private val appletContainer = AppletContainer()

    val lifecycleRegistry: LifecycleRegistry get() = activityLifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val error = intent.getSerializableExtra(AppletLauncher.EXTRA_ERROR) as? Error
        val finAppInfo = intent.finAppInfo ?: FinAppInfo().also { it.appId = intent.appId }
        if (finAppInfo.appId == null) {
            finish()
            return
        }
        val host = AppHost(this, finAppInfo, error)
        appHost = host
        setContentView(host.getRootLayout())
        host.start()
    }

    /** The applet is started again while it runs: its page relaunches with the new params. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val host = appHost ?: return
        val finAppInfo = intent.finAppInfo ?: return
        if (finAppInfo.appId != host.appId) return
        host.updateFinAppInfo(finAppInfo)
        host.getAppAnyComponent().getAppState().onReLaunch()
    }

    /** The applet in front is the current applet of the host's APIs (ScopeApi). */
    override fun onResume() {
        super.onResume()
        appHost?.let { FinAppClient.appletApiManager.currentAppletId = it.appId }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appHost?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val host = appHost ?: return super.onBackPressed()
        if (host.pageView?.handleBackPress() == true) return
        host.navigateBack()
    }

    override fun onDestroy() {
        appHost?.let {
            if (isFinishing) {
                RunningAppletManager.instance.remove(it.appId)
            }
        }
        AppContext.remove(this)
        super.onDestroy()
    }

    fun getAppHost(): AppHost? = appHost

    fun getAppContext(): AppContext = AppContext[this]

    fun appletContainer(): AppletContainer = appletContainer

    /** The activity dialogs of the applet are shown on. */
    fun getHostActivity(): Activity = this

    fun changeOrientation(orientation: Int) {
        requestedOrientation = orientation
    }
}
