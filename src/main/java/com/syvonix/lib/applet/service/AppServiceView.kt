/*
 * Wraps one script engine for the applet's service layer in a FrameLayout tied to the host
 * activity, and forwards script work to that engine. The init block chooses the engine once. It
 * uses a J2V8 debugger engine for remote-debug apps when the debugger classes load, a J2V8 async
 * engine when J2V8 is available, and a WebView engine otherwise. It then resumes the engine. The
 * load methods raise a loading flag that notifyServiceReady clears, and detaching from the window
 * destroys the engine.
 */
package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.remotedebug.client.RemoteDebugClient
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine

@SuppressLint("ViewConstructor")
class AppServiceView(
        val host: Host
) : FrameLayout(host.activity), WeakReferenceHolder {

    /**
     * The JvmName makes Java callers see getJSEngine. The value is set only in init and never
     * replaced, so everything here talks to one engine for the view's lifetime.
     */
    @get:JvmName("getJSEngine")
    internal val jsEngine: IJSEngine

    val isJ2V8Engine: Boolean

    var isServiceReady = false

    /**
     * This is true from either load method until notifyServiceReady runs.
     */
    private var isServiceLoading = false

    fun isServiceLoading(): Boolean = isServiceLoading

    /** Loads the applet's own service.html (its service scripts) in the engine. */
    fun loadService() {
        // The flag is raised before the engine is paused, so callers polling isServiceLoading see
        // the load as started.
        isServiceLoading = true
        jsEngine.pause()
    }

    /** Loads the framework's service page, then the scripts of the packages the start page needs. */
    fun loadServiceFromPackage() {
        isServiceLoading = true
        // Only engines that extend AbsJSEngine also get their package scripts injected, and other
        // engines are only initialized.
        jsEngine.initialize()
        (jsEngine as? AbsJSEngine)?.injectPackageJss()
    }

    fun notifyServiceReady() {
        isServiceLoading = false
    }

    init {
        // J2V8 is used only when J2V8.isAvailable accepts the activity and the configured engine
        // option, and every other case gets the WebView engine.
        jsEngine = if (J2V8.isAvailable(host.activity, host.finContext.packageManager.engineOption())) {
            // Both conditions must hold, so a remote-debug app without the debugger classes falls
            // back to the async engine.
            if (host.finAppInfo.appType == "remoteDebug" && isDebuggerAvailable()) {
                // 远程调试
                FLog.d("AppService", "create J2V8DebuggerEngine")
                J2V8DebuggerEngine(this)
            } else {
                FLog.d("AppService", "create J2V8AsyncEngine")
                J2V8AsyncEngine(this)
            }
        } else {
            // 使用 WebView 方案
            FLog.d("AppService", "create WebViewEngine")
            ServiceWebViewEngine(this)
        }
        // This tests the chosen instance against J2V8Engine, so a WebView engine gives false.
        isJ2V8Engine = jsEngine is J2V8Engine
        // The engine is resumed as soon as it is constructed.
        jsEngine.resume()
    }

    // 访问调试器类及其静态字段，能加载成功即表示调试器可用
    private fun isDebuggerAvailable(): Boolean {
        // Touching the class and its static field forces class loading, and any Throwable, such as
        // NoClassDefFoundError, yields false.
        return try {
            RemoteDebugClient::class.java
            RemoteDebugClient.marker
            true
        } catch (error: Throwable) {
            false
        }
    }

    fun reloadEngine() {
        // The engine is paused before the host's engine loader reloads.
        jsEngine.pause()
        host.serviceManager().engineLoader().reload()
    }

    /**
     * The cast makes this a no-op for J2V8 engines.
     */
    fun pauseWebEngine() {
        (jsEngine as? ServiceWebViewEngine)?.pause()
    }

    fun releaseWebEngine() {
        if (jsEngine is ServiceWebViewEngine) {
            jsEngine.destroy()
        }
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String?>?) {
        jsEngine.executeJavaScript(script, callback)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        // Nothing here recreates the engine, so the view cannot run scripts after it is detached.
        jsEngine.destroy()
    }

    fun readAssetFile(path: String): String? {
        // The path is handed to the engine's evaluate, and its result, possibly null, is returned
        // unchanged.
        return jsEngine.evaluate(path)
    }

    fun preloadPackages(
            packages: List<Package>,
            valueCallback: ValueCallback<String>
    ) {
        jsEngine.loadPackagesAsync(packages, valueCallback)
    }
}
