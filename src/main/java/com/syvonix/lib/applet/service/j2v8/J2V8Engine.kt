/*
 * Keeps one V8 runtime in v8. initialize and pause rebuild it, and destroy releases it. Every
 * touch of the runtime goes through post, so the subclass decides the thread; J2V8AsyncEngine, for
 * example, uses its own HandlerThread. Results travel back to callers through
 * getAppService().post. Package scripts are loaded by loadPackages, which reads them with
 * evaluate.
 */
package com.syvonix.lib.applet.service.j2v8

import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AbsJSEngine
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.injectV8Globals
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import java.nio.ByteBuffer

/**
 * Runs the service scripts in a V8 runtime (no DOM): the bridge is the global FinChatJSCore, the
 * page scripts of service.html run in order, package scripts are read and run from the source dir.
 * Every runtime call goes through post, on the engine's one JS thread.
 */
internal abstract class J2V8Engine(service: AppServiceView) : AbsJSEngine(service) {

    /**
     * Its four handler methods are registered on the FinChatJSCore global inside createRuntime.
     */
    private val bridge = JSBridgeInterface(host, this)

    /**
     * Null before the first posted initialize or pause and after destroy. While null, runScript
     * returns null and injectAudioDataBuffer skips the frame.
     */
    private var v8: V8? = null

    /**
     * Set by createAudioDataBuffer and reused for every frame; frames that arrive before it exists
     * are dropped.
     */
    private var audioDataBuffer: ByteBuffer? = null

    protected abstract fun post(task: () -> Unit)

    override fun getBridgeTag(): String = TAG

    /** A fresh runtime with the framework's service page (package mode). */
    override fun initialize() {
        post {
            // Replaces any earlier runtime before the page scripts run.
            createRuntime()
            runHtml(StringUtils.loadResourceFileContent("serviceApp.html")) {
                // src scripts are resolved against the framework dir. A missing file gives null,
                // which runHtml logs.
                File(appConfig.getFrameworkDir(activity), it).takeIf { f -> f.exists() }?.readText()
            }
            // Custom scripts run after all of the service page's scripts, each one named
            // custom.js.
            FinAppProcessClient.appletCustomJSInjectionHandler?.getJSContentList(activity, finAppInfo)
                ?.forEach { runScript(it, "custom.js") }
        }
    }

    /** A fresh runtime with the applet's own service.html. */
    override fun pause() {
        post {
            createRuntime()
            // If service.html cannot be read, the task stops after createRuntime, leaving a fresh
            // but empty runtime.
            runHtml(evaluate("service.html") ?: return@post) { evaluate(it) }
        }
    }

    override fun resume() {
    }

    /**
     * The release is queued behind tasks posted earlier, so those still run first. J2V8AsyncEngine
     * quits its thread with quitSafely, which lets the queue finish.
     */
    override fun destroy() {
        post {
            v8?.release()
            v8 = null
        }
    }

    private fun createRuntime() {
        // Releasing the old runtime first means a pause after initialize does not leave the
        // previous runtime alive.
        v8?.release()
        v8 = V8.createV8Runtime().apply {
            // Makes window the global object and gives console one function per level, joining the
            // arguments with spaces. For example, console.warn('a', 1) becomes consoleLog("warn",
            // "a 1").
            executeVoidScript(
                "var window = this; var console = {};" +
                    " ['log', 'info', 'warn', 'error', 'debug'].forEach(function (level) {" +
                    " console[level] = function () { __consoleLog(level, Array.prototype.join.call(arguments, ' ')) } })"
            )
            // Found by name with two String parameters, which must match consoleLog's signature.
            registerJavaMethod(this@J2V8Engine, "consoleLog", "__consoleLog", arrayOf(String::class.java, String::class.java))
            injectV8Globals(host, this)
            val string = String::class.java
            val int = Int::class.javaPrimitiveType!!
            // invoke handlers take (String, String, int) and publish handlers take three Strings.
            // Once add stores the object as FinChatJSCore, the Java handle is released and the
            // global keeps its reference.
            V8Object(this).apply {
                registerJavaMethod(bridge, "invokeHandler", "invokeHandler", arrayOf(string, string, int))
                registerJavaMethod(bridge, "publishHandler", "publishHandler", arrayOf(string, string, string))
                registerJavaMethod(bridge, "webInvokeHandler", "webInvokeHandler", arrayOf(string, string, int))
                registerJavaMethod(bridge, "webPublishHandler", "webPublishHandler", arrayOf(string, string, string))
            }.also { add("FinChatJSCore", it) }.release()
        }
    }

    fun consoleLog(level: String, message: String?) {
        // Only "error" goes to the error log; every other level is logged as debug.
        if (level == "error") FLog.e(TAG, message) else FLog.d(TAG, message)
    }

    /** Runs the page's scripts in order: inline ones as they are, src ones read by readSrc. */
    private fun runHtml(html: String, readSrc: (String) -> String?) {
        // Group 1 holds a tag's attributes and group 2 its body. The non-greedy body makes each
        // script tag match separately, in document order. For example, <script
        // src="./a.js"></script> yields src "a.js", and its body is ignored.
        SCRIPT.findAll(html).forEach { script ->
            val src = SRC.find(script.groupValues[1])?.groupValues?.get(1)?.removePrefix("./")
            if (src == null) {
                runScript(script.groupValues[2], "service.html")
            } else {
                readSrc(src)?.let { runScript(it, src) } ?: FLog.e(TAG, "script not found: $src")
            }
        }
    }

    private fun runScript(script: String, name: String?): Any? {
        return try {
            v8?.executeScript(script, name, 1)
        } catch (e: Exception) {
            FLog.e(TAG, "script error in $name", e)
            null
        }
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        post {
            // Null when the runtime is missing or the script throws; a callback still receives
            // that null.
            val result = runScript(script, null)?.toString()
            callback?.let { getAppService().post { it.onReceiveValue(result) } }
        }
    }

    override fun loadPackages(result: List<Package>) {
        post {
            val jss = loadPackagesWithJss(result)
            // Files that evaluate cannot read are skipped silently, yet every name in jss is still
            // marked completed.
            jss.forEach { js -> evaluate(js)?.let { runScript(it, js) } }
            packageManager2.markPackageJsLoadCompleted(jss)
        }
    }

    override fun loadPackagesAsync(packages: List<Package>, callback: ValueCallback<String>) {
        loadPackages(packages)
        // Posted after loadPackages' task on the same queue, so the callback fires only after the
        // scripts ran; its value is always null.
        post { getAppService().post { callback.onReceiveValue(null) } }
    }

    /** Reads an applet source file as text, decrypting it for encrypted applets; null if missing. */
    override fun evaluate(js: String): String? {
        val sourcePath = appConfig.getMiniAppSourcePath(activity)
        // Encrypted applets are read through FileUtils with the host; others are read as plain
        // files.
        if (AppIdUtils.isEncryptedApp(appConfig.appId)) {
            return FileUtils.readEncryptedSourceFile(host, js, sourcePath)?.toString(Charsets.UTF_8)
        }
        return File(sourcePath, js).takeIf { it.exists() }?.readText()
    }

    fun createAudioDataBuffer(size: Int) {
        audioDataBuffer = ByteBuffer.allocateDirect(size)
    }

    /** Hands a recorded frame to the script as an ArrayBuffer: on<Name> {method: onFrameRecorded}. */
    fun injectAudioDataBuffer(name: String, data: ByteArray, isEnd: Boolean) {
        val buffer = audioDataBuffer ?: return
        buffer.clear()
        // A frame longer than the buffer is cut to its capacity, and flip sets the limit to the
        // bytes written.
        buffer.put(data, 0, minOf(data.size, buffer.capacity())).flip()
        // For example, name "recorder" gives the event "onRecorder".
        val event = "on" + name.replaceFirstChar { it.uppercaseChar() }
        post {
            val v8 = v8 ?: return@post
            // Exposed as the global __audioDataBuffer, which is overwritten by every frame.
            V8ArrayBuffer(v8, buffer).also { v8.add("__audioDataBuffer", it) }.release()
            runScript(
                "ServiceJSBridge.subscribeHandler('$event', {method: 'onFrameRecorded'," +
                    " data: {frameBuffer: __audioDataBuffer, isLastFrame: $isEnd}}, 0)", null
            )
        }
    }

    companion object {
        private const val TAG = "J2V8Engine"
        /**
         * A plain regex over the HTML: script tags must be written as <script …>…</script> to be
         * found.
         */
        private val SCRIPT = Regex("<script([^>]*)>([\\s\\S]*?)</script>")
        private val SRC = Regex("src=[\"']([^\"']+)[\"']")
    }
}
