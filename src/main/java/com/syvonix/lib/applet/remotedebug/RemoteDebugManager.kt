/*
 * Bridges a remote debugging server and the app's local WebView DevTools endpoints through OkHttp
 * WebSockets, all held in one process-wide singleton. startDebugging opens one server attempt per
 * URL, keeps the first that opens and sends it a connect message. dispatchMessage then unwraps
 * each server envelope and routes its payload to the network socket, to the runtime socket or
 * handler, or to the DOM socket. Frames from the local sockets travel back the other way, wrapped
 * as DebugMessage JSON and sent on the server socket. Payloads that arrive before their local
 * socket is open are queued under a per-type lock and flushed in arrival order once it opens;
 * failures and disconnects end in stopDebugging and an exit dialog.
 */
package com.syvonix.lib.applet.remotedebug

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Process
import android.os.RemoteException
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.debugger.NetworkRestoreMonitor
import com.syvonix.lib.applet.debugger.bridge.BridgeEvent
import com.syvonix.lib.applet.debugger.bridge.DebugBridge
import com.syvonix.lib.applet.debugger.inspector.jsonrpc.protocol.JsonRpcRequest
import com.syvonix.lib.applet.debugger.json.ObjectMapper
import com.syvonix.lib.applet.debugger.remotedebug.message.DebugMessage
import com.syvonix.lib.applet.debugger.remotedebug.message.DebugMessageData
import com.syvonix.lib.applet.debugger.remotedebug.protocol.DebugMessageEncoder
import com.syvonix.lib.applet.debugger.server.ChannelIdHelper
import com.syvonix.lib.applet.debugger.server.DebugServer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.widget.ExitConfirmDialog
import java.io.EOFException
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.replaceApplet

/**
 * Holds the activity, host and handler in static fields between startDebugging and stopDebugging;
 * stopDebugging sets activity and host back to null.
 */
@SuppressLint("StaticFieldLeak")
object RemoteDebugManager {
    /**
     * Picks which queue, lock and socket queueMessage and flushPendingMessages work on.
     */
    enum class SocketType {
        NETWORK,
        RUNTIME,
        DOM,
    }

    private const val TAG = "RemoteDebugManager"
    /**
     * These names double as the "target" values read from server envelopes and as the type passed
     * to DebugMessageData for outgoing messages.
     */
    private const val SOCKET_NETWORK = "network"
    private const val SOCKET_RUNTIME = "runtime"
    private const val SOCKET_DOM = "dom"
    /**
     * Prefix test on a message's "method": anything starting with "Network." is dropped on the
     * runtime socket path and the DOM path, while the network target forwards every payload.
     */
    private const val DOMAIN_NETWORK = "Network."

    /**
     * Set in startDebugging before any server socket is opened; read when building the connect
     * message and when matching a peerSocketClosed event, so reading it before the first valid
     * startDebugging would throw.
     */
    private lateinit var channelId: String
    /**
     * Volatile because OkHttp callback threads read it while the main thread writes it.
     */
    @Volatile
    private var enabled = false
    /**
     * Guards once-per-process setup: the WebView debugging switch and the NetworkRestoreMonitor
     * registration outlive stopDebugging, so later sessions skip them.
     */
    private var initialized = false
    /**
     * Becomes true only after NetworkRestoreMonitor reports ready; from then on each
     * startDebugging call connects the network socket itself instead of waiting for that callback.
     */
    private var networkAutoConnect = false
    private var activity: Activity? = null
    private var host: Host? = null
    private var handler: Handler? = null
    private var exitDialog: Dialog? = null
    /**
     * Decides the runtime route in dispatchMessage: true sends runtime payloads to handler, false
     * sends them to runtimeSocket. Reset in startDebugging and set only by setHandler.
     */
    private var handlerAttached = false

    /**
     * Fresh for each session and used as both socket factory and DNS for local connections; when
     * it is null the connect and fetch methods return early.
     */
    private var session: DebugSocketFactory? = null

    /**
     * The winning server connection; it stays null while attempts are still pending, which is how
     * onServerSocketConnected and the server onFailure tell the two phases apart.
     */
    private var serverSocket: WebSocket? = null

    private var networkSocket: WebSocket? = null
    private var runtimeSocket: WebSocket? = null
    private var domSocket: WebSocket? = null

    /**
     * Set in onOpen and cleared in the close methods; while false, dispatchMessage queues instead
     * of sending.
     */
    @Volatile
    private var networkSocketOpen = false
    @Volatile
    private var runtimeSocketOpen = false

    /**
     * Copy-on-write lists, so forEach during a flush iterates a snapshot; the matching lock still
     * keeps the send-then-clear of a flush atomic against queueMessage.
     */
    private val pendingNetworkMessages by lazy { CopyOnWriteArrayList<String>() }
    private val pendingRuntimeMessages by lazy { CopyOnWriteArrayList<String>() }
    private val pendingDomMessages by lazy { CopyOnWriteArrayList<String>() }

    /**
     * Set only when a DOM socket opens, so non-null means DOM payloads can go straight to
     * domSocket; null makes dispatchMessage queue them.
     */
    @Volatile
    private var currentWebViewId: String? = null

    private val objectMapper by lazy { ObjectMapper() }

    /**
     * Shared client used only for server sockets, with a 20 second ping on the long-lived
     * connection. Local sockets get their own client from createHttpClient.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each lock guards one pending queue together with sends on its socket. JVM monitors are
     * reentrant, so flushPendingMessages can take a lock that dispatchMessage already holds.
     */
    private val networkLock = Any()
    private val runtimeLock = Any()
    private val domLock = Any()

    /**
     * 尚在连接中的服务端 WebSocket，连上其中一个后关闭其余
     */
    private val connectingSockets = ArrayList<WebSocket>()

    /**
     * Starts a session. Activity and host are stored first so that a bad argument can still show
     * the dialog; it then validates, resets per-session state and starts a server connection
     * attempt for every URL in order.
     */
    fun startDebugging(activity: Activity, host: Host, channelId: String?, serverUrls: List<String>?) {
        this.activity = activity
        this.host = host

        // Both checks run before enabled is set, so the stopDebugging inside showExitDialog
        // returns at once and activity and host stay set.
        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            showIllegalArgument()
            return
        }

        if (serverUrls.isNullOrEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            showIllegalArgument()
            return
        }

        // Queues are cleared here so payloads left from an earlier session are not flushed into
        // new sockets.
        enabled = true
        pendingNetworkMessages.clear()
        pendingRuntimeMessages.clear()
        pendingDomMessages.clear()
        handlerAttached = false

        this.channelId = channelId
        this.session = DebugSocketFactory()

        if (!initialized) {
            WebView.setDebuggingEnabled(true)

            // The ready callback hops to the main thread and connects only if a session is still
            // enabled at that moment.
            NetworkRestoreMonitor.start(activity.applicationContext, object : DebugServer.OnReadyListener {
                override fun onReady() {
                    MainThreadHandler.runOnUiThread {
                        networkAutoConnect = true
                        if (enabled) {
                            connectNetworkSocket()
                        }
                    }
                }
            })

            initialized = true
        }

        // Covers sessions started after the monitor already fired: the flag is set, but no network
        // socket exists yet.
        if (networkAutoConnect && networkSocket == null) {
            connectNetworkSocket()
        }

        // Every URL gets its own attempt; connectToServerSocket closes serverSocket each time, but
        // that stays null until an attempt's open has been handled on the main thread.
        for (serverUrl in serverUrls) {
            connectToServerSocket(serverUrl)
        }
    }

    /**
     * Tears a session down in a fixed order: the dialog and references, pending server attempts,
     * the server socket, the three local sockets, the handler and the bridge, and last the queues.
     * Once stopped, a second call does nothing because of the enabled check.
     */
    fun stopDebugging() {
        if (!enabled) {
            return
        }
        exitDialog?.dismiss()
        exitDialog = null

        activity = null
        host = null

        session = null

        // Pending attempts are closed with code 4000 so their close callbacks return early instead
        // of showing the disconnected dialog.
        connectingSockets.forEach {
            FLog.i(TAG, "close connecting serverSocket:${it.request().url}")
            it.close(4000, "close connecting serverSocket")
        }
        connectingSockets.clear()

        closeServerSocket()

        closeNetworkSocket()

        closeDomSocket()

        closeRuntimeSocket()

        // The handler gets message code 5 before the reference is dropped; handlerAttached is not
        // reset here but in startDebugging.
        handler?.let {
            it.sendMessage(it.obtainMessage(5))
        }
        handler = null

        DebugBridge.support.detach()

        currentWebViewId = null

        synchronized(networkLock) { pendingNetworkMessages.clear() }
        synchronized(runtimeLock) { pendingRuntimeMessages.clear() }
        synchronized(domLock) { pendingDomMessages.clear() }

        // Cleared last, so callbacks that check enabled keep acting until teardown finishes.
        enabled = false
    }

    /**
     * Needed for runtime payloads to reach the handler and for onServerSocketConnected to attach
     * DebugBridge; without it the runtime socket path is used.
     */
    fun setHandler(handler: Handler) {
        this.handlerAttached = true
        this.handler = handler
    }

    /**
     * Re-targets the DOM socket to the page whose DevTools title equals webViewId. Asking for the
     * id already open returns at once; otherwise the old DOM socket is dropped and
     * currentWebViewId cleared, so DOM payloads queue until the new socket opens.
     */
    fun switchWebView(webViewId: String) {
        if (!enabled) {
            return
        }
        if (webViewId == currentWebViewId) {
            return
        }

        closeDomSocket()
        currentWebViewId = null

        // The page list arrives on an OkHttp thread, where the match is found, and the connect is
        // posted to the main thread. For [{"title":"a","id":"1"},{"title":"b","id":"2"}] and
        // webViewId "b", connectToSocket3 gets page id "2"; with no match no DOM socket opens and
        // queued payloads wait.
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(data: String) {
                val json = JSONArray(data)
                for (i in 0 until json.length()) {
                    val item = json.optJSONObject(i)
                    if (item != null && item.optString("title") == webViewId) {
                        MainThreadHandler.runOnUiThread { connectToSocket3(SOCKET_DOM, webViewId, item.optString("id")) }
                        break
                    }
                }
            }
        })
    }

    /**
     * Same lookup as switchWebView but for the runtime socket, and with no same-id shortcut: it
     * always closes and reopens.
     */
    fun attachWebView(webViewId: String) {
        if (!enabled) {
            return
        }

        closeRuntimeSocket()

        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(data: String) {
                val json = JSONArray(data)
                for (i in 0 until json.length()) {
                    val item = json.optJSONObject(i)
                    if (item != null && item.optString("title") == webViewId) {
                        MainThreadHandler.runOnUiThread { connectToSocket3(SOCKET_RUNTIME, webViewId, item.optString("id")) }
                        break
                    }
                }
            }
        })
    }

    /**
     * Unwraps a server envelope on the OkHttp reader thread. Type 0 carries data.target and an
     * inner data object that is forwarded as text; type 2 carries events, and only
     * peerSocketClosed for this channelId is handled. Other types, or a missing data object, are
     * ignored. Example: {"type":0,"data":{"target":"network","data":{"id":1}}} sends {"id":1} to
     * networkSocket or queues it.
     */
    private fun dispatchMessage(text: String) {
        val jsonObject = JSONObject(text)
        val type = jsonObject.optInt("type", -1)
        if (type == 0) {
            val data = jsonObject.optJSONObject("data")
            if (data != null) {
                val message = data.optJSONObject("data")
                if (message != null) {
                    val messageText = message.toString()
                    val target = data.optString("target")
                    if (target == "network") {
                        // The open flag is read outside the lock; queued items are flushed first
                        // inside the lock, so a newer payload is never sent ahead of an older
                        // queued one.
                        if (networkSocketOpen) {
                            synchronized(networkLock) {
                                if (pendingNetworkMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketType.NETWORK)
                                }
                                val ok = networkSocket?.send(messageText)
                                FLog.i(TAG, "write to networkSocket:$messageText \n$ok")
                            }
                        } else {
                            queueMessage(SocketType.NETWORK, messageText)
                        }
                    } else if (target == "runtime") {
                        // With a handler attached, every runtime payload goes to it as message
                        // code 1, and a load event also as code 4; the Network filter below
                        // applies only to the socket path.
                        if (handlerAttached) {
                            handler?.let { handler ->
                                handler.sendMessage(handler.obtainMessage(1, messageText))
                                val event = data.optJSONObject("data")
                                if (event?.optString("method") == BridgeEvent.EVENT_LOAD.methodName()) {
                                    handler.sendMessage(handler.obtainMessage(4, messageText))
                                }
                            }
                        } else {
                            val method = message.optString("method")
                            // Network 域的消息不转发
                            if (!method.startsWith(DOMAIN_NETWORK)) {
                                if (runtimeSocketOpen) {
                                    synchronized(runtimeLock) {
                                        if (pendingRuntimeMessages.isNotEmpty()) {
                                            flushPendingMessages(SocketType.RUNTIME)
                                        }
                                        val ok = runtimeSocket?.send(messageText)
                                        FLog.i(TAG, "write to runtimeSocket:$messageText \n$ok")
                                    }
                                } else {
                                    queueMessage(SocketType.RUNTIME, messageText)
                                }
                            }
                        }
                    } else if (target == "dom") {
                        val method = message.optString("method")
                        // Network 域的消息不转发
                        if (!method.startsWith(DOMAIN_NETWORK)) {
                            // DOM readiness is judged by currentWebViewId, not a socket flag,
                            // since that id is set only in the DOM socket's onOpen.
                            if (currentWebViewId == null) {
                                queueMessage(SocketType.DOM, messageText)
                            } else {
                                synchronized(domLock) {
                                    if (pendingDomMessages.isNotEmpty()) {
                                        flushPendingMessages(SocketType.DOM)
                                    }
                                    val ok = domSocket?.send(messageText)
                                    FLog.i(TAG, "write to domSocket:$messageText \n$ok")
                                }
                            }
                        }
                    }
                }
            }
        } else if (type == 2) {
            val data = jsonObject.optJSONObject("data")
            if (data != null) {
                val event = data.optString("event")
                if (event == "peerSocketClosed") {
                    val message = data.optJSONObject("data")
                    if (message != null) {
                        val channelId = message.optString("channelId")
                        // Only a close event for this session's channel ends debugging; events for
                        // other channels are ignored.
                        if (channelId == this.channelId) {
                            MainThreadHandler.runOnUiThread { showDisconnected() }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes with 4000, which the server listener treats as a local close, so no dialog follows.
     */
    private fun closeServerSocket() {
        serverSocket?.close(4000, "close")
        serverSocket = null
    }

    /**
     * Replaces any existing network socket. The channel name comes from ChannelIdHelper and the
     * URL from session; without a session nothing is opened.
     */
    private fun connectNetworkSocket() {
        closeNetworkSocket()

        val channelId = ChannelIdHelper.buildSocketName("_ide_remote")
        val session = this.session ?: return
        val url = session.buildUrl(channelId, "inspector", null, null)

        FLog.i(TAG, "connectToNetworkSocket")

        val okHttpClient = createHttpClient(session)

        val request = Request.Builder()
            .url(url)
            .build()

        // Text frames from this socket are wrapped with the "network" target and forwarded to the
        // server; binary frames are only logged.
        networkSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "networkSocket onOpen")
                // The flag is set before the flush so dispatches that see it send directly; the
                // flush takes the same lock dispatchMessage holds while sending.
                networkSocketOpen = true
                flushPendingMessages(SocketType.NETWORK)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "networkSocket onMessage:$text")
                val msgData = DebugMessageData(SOCKET_NETWORK, JSONObject(text))
                val msg = DebugMessage(msgData)
                val textMsg = objectMapper.convertValue(msg, JSONObject::class.java).toString()
                val ok = serverSocket?.send(textMsg)
                FLog.i(TAG, "sent to server:$textMsg \n$ok")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "networkSocket onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
            }

            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                FLog.e(TAG, "networkSocket onFailure error:$throwable, response:$response")
            }
        })
    }

    /**
     * Clears the open flag before closing so dispatchMessage starts queueing right away.
     */
    private fun closeNetworkSocket() {
        networkSocketOpen = false
        networkSocket?.close(4000, "close")
        networkSocket = null
    }

    /**
     * Starts one server attempt. It does nothing once the session is disabled and adds the socket
     * to connectingSockets only after the listener is set up.
     */
    private fun connectToServerSocket(url: String) {
        if (!enabled) {
            return
        }

        closeServerSocket()

        FLog.i(TAG, "connectToServerSocket url:$url")

        // Request.Builder.url() throws on a URL it cannot parse. That is reported through the
        // failure dialog, once no other attempt remains, instead of crashing.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.e(TAG, "connectToServerSocket error:$e")
            // Posting defers the check until the current main-thread task ends, so when
            // startDebugging runs on the main thread the attempts for later URLs in its loop are
            // already in connectingSockets.
            MainThreadHandler.getHandler().post {
                if (serverSocket == null && connectingSockets.isEmpty()) {
                    showConnectFailure()
                }
            }
            return
        }

        // Callbacks hop to the main thread before touching serverSocket or connectingSockets,
        // which keeps both consistent with onServerSocketConnected.
        val socket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "serverSocket:$url onOpen")
                MainThreadHandler.runOnUiThread { onServerSocketConnected(webSocket) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket:$url onClosing code:$code, reason:$reason")
                // Close code 4000 marks closes made by this object; any other code from the peer
                // ends the session with the disconnected dialog.
                if (code == 4000) {
                    return
                }

                MainThreadHandler.runOnUiThread {
                    closeServerSocket()
                    showDisconnected()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "serverSocket onMessage:$text")
                dispatchMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "serverSocket onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket:$url onClosed code:$code, reason:$reason")
                if (code == 4000) {
                    return
                }

                MainThreadHandler.runOnUiThread {
                    closeServerSocket()
                    showDisconnected()
                }
            }

            // Before any attempt wins, a failure drops that attempt and shows the failure dialog
            // only when it was the last one left. After a win, only a failure of the winning
            // socket matters: with three URLs where the second opens first, later failures of the
            // first and third match neither branch.
            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                FLog.e(TAG, "serverSocket:$url onFailure error:$throwable, response:$response")
                MainThreadHandler.runOnUiThread {
                    if (serverSocket == null) {
                        connectingSockets.remove(webSocket)
                        if (connectingSockets.isEmpty()) {
                            showConnectFailure()
                        }
                    } else if (webSocket == serverSocket) {
                        closeServerSocket()
                        showDisconnected()
                    }
                }
            }
        })

        connectingSockets.add(socket)
    }

    /**
     * Runs on the main thread. Only the first attempt to open acts: it closes the others, sends
     * the connect message for channelId and becomes serverSocket only if the send was accepted; a
     * socket opening later finds serverSocket set and is left alone.
     */
    private fun onServerSocketConnected(webSocket: WebSocket) {
        if (serverSocket == null) {
            connectingSockets.forEach {
                if (it != webSocket) {
                    FLog.i(TAG, "close connecting serverSocket:${it.request().url}")
                    it.close(4000, "close connecting serverSocket")
                }
            }
            connectingSockets.clear()

            val text = DebugMessageEncoder.createConnectMessage(channelId)
            val ok = webSocket.send(text)
            FLog.i(TAG, "serverSocket send:$text \n$ok")

            // A rejected send ends the session with the failure dialog, and serverSocket stays
            // null.
            if (!ok) {
                showConnectFailure()
                return
            }

            serverSocket = webSocket

            // Without a handler the method stops here, after serverSocket is set, so
            // DebugBridge.support.attach is skipped and message code 3 is not sent.
            val handler = handler ?: return
            DebugBridge.support.attach(webSocket)

            handler.sendMessage(handler.obtainMessage(3))
        }
    }

    /**
     * Asks the local DevTools endpoint for its page list through session, with a target name that
     * includes this process id. A transport failure or an empty or missing body goes to onError
     * with code 0; only a non-empty body reaches onSuccess.
     */
    private fun fetchPageList(callback: FinSimpleCallback<String>) {
        val targetId = "webview_devtools_remote_${Process.myPid()}"
        val session = this.session ?: return
        val url = session.buildUrl(targetId, "json", null, null)

        val okHttpClient = createHttpClient(session)

        val request = Request.Builder()
            .url(url)
            .header("Host", "")
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(TAG, "getDebugPageList onFailure error:$e")
                callback.onError(0, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()
                if (json.isNullOrEmpty()) {
                    callback.onError(0, "json is null or empty")
                } else {
                    callback.onSuccess(json)
                }
            }
        })
    }

    /**
     * Opens a runtime or DOM socket to one page; any type other than "runtime" is treated as DOM.
     * The socket is stored after the listener is set up, so the field always holds the newest
     * socket of that kind.
     */
    private fun connectToSocket3(type: String, webViewId: String, pageId: String) {
        if (!enabled) {
            return
        }

        val socketName = if (type == SOCKET_RUNTIME) "runtimeSocket" else "domSocket"
        val targetId = "webview_devtools_remote_${Process.myPid()}"
        val session = this.session ?: return
        val url = session.buildUrl(targetId, "devtools", "page", pageId)

        FLog.i(TAG, "connectToSocket($type) pageId=$pageId")

        val okHttpClient = createHttpClient(session)

        val request = Request.Builder()
            .url(url)
            .build()

        val socket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            // Runtime readiness is a flag; DOM readiness is currentWebViewId, and after the queue
            // is flushed the server is sent a DOM.documentUpdated notice.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "$socketName onOpen")
                if (type == SOCKET_RUNTIME) {
                    runtimeSocketOpen = true
                    flushPendingMessages(SocketType.RUNTIME)
                } else {
                    currentWebViewId = webViewId
                    flushPendingMessages(SocketType.DOM)
                    notifyDomDocumentUpdated()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "$socketName onClosing code:$code, reason:$reason")
            }

            // Forwarded frames are wrapped with this socket's type as target, so the server can
            // tell runtime traffic from DOM traffic.
            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "$socketName onMessage:$text")
                val json = JSONObject(text)
                val method = json.optString("method")
                // 不传递被调试页面的网络协议
                if (!method.startsWith(DOMAIN_NETWORK)) {
                    val msgData = DebugMessageData(type, json)
                    val msg = DebugMessage(msgData)
                    val textMsg = objectMapper.convertValue(msg, JSONObject::class.java).toString()
                    val ok = serverSocket?.send(textMsg)
                    FLog.i(TAG, "sent to server:$textMsg \n$ok")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "$socketName onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "$socketName onClosed code:$code, reason:$reason")
            }

            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                // An EOF is logged at info level as an ordinary close and other errors are logged
                // as errors; neither case closes anything or shows a dialog.
                if (throwable is EOFException) {
                    FLog.i(TAG, "$socketName onFailure(EOF close)")
                } else {
                    FLog.e(TAG, "$socketName onFailure error:$throwable, response:$response")
                }
            }
        })

        if (type == SOCKET_RUNTIME) {
            runtimeSocket = socket
        } else {
            domSocket = socket
        }
    }

    /**
     * Each add happens under the type's lock, so it cannot slip in between a flush's send loop and
     * its clear, where it would be cleared unsent.
     */
    private fun queueMessage(type: SocketType, message: String) {
        when (type) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    FLog.i(TAG, "pending network message:$message")
                    pendingNetworkMessages.add(message)
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    FLog.i(TAG, "pending runtime message:$message")
                    pendingRuntimeMessages.add(message)
                }
            }
            SocketType.DOM -> {
                synchronized(domLock) {
                    FLog.i(TAG, "pending dom message:$message")
                    pendingDomMessages.add(message)
                }
            }
        }
    }

    /**
     * Sends in insertion order, then clears. If the socket is null the sends return null and the
     * items are still cleared.
     */
    private fun flushPendingMessages(type: SocketType) {
        when (type) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    pendingNetworkMessages.forEach {
                        val ok = networkSocket?.send(it)
                        FLog.i(TAG, "write pending to networkSocket:$it \n$ok")
                    }
                    pendingNetworkMessages.clear()
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    pendingRuntimeMessages.forEach {
                        val ok = runtimeSocket?.send(it)
                        FLog.i(TAG, "write pending to runtimeSocket:$it \n$ok")
                    }
                    pendingRuntimeMessages.clear()
                }
            }
            SocketType.DOM -> {
                synchronized(domLock) {
                    pendingDomMessages.forEach {
                        val ok = domSocket?.send(it)
                        FLog.i(TAG, "write pending to domSocket:$it \n$ok")
                    }
                    pendingDomMessages.clear()
                }
            }
        }
    }

    /**
     * Ends the session and offers to exit. Local copies of activity and host are taken first
     * because stopDebugging sets both fields to null; if either is already null, or a dialog is
     * showing, nothing happens.
     */
    private fun showExitDialog(titleRes: Int) {
        val activity = this.activity ?: return
        val host = this.host ?: return

        if (exitDialog?.isShowing == true) {
            return
        }

        stopDebugging()

        val msg = activity.getString(R.string.fin_applet_remote_debug_confirm_exit)
            .replaceApplet(FinAppEnv.finAppConfig.appletText)

        exitDialog = ExitConfirmDialog(activity).apply {
            setMessageMaxLines(Int.MAX_VALUE)
            setTitle(titleRes)
            setMessage(msg)
            setPositiveButton(R.string.fin_applet_confirm, object : ExitConfirmDialog.OnConfirmListener {
                override fun onConfirm(content: String, isPositive: Boolean) {
                    // Confirm closes the applet after 250 ms, then after another 1000 ms asks the
                    // main process to run finishRunningApplet for the host's appId; a
                    // RemoteException there is only printed.
                    MainThreadHandler.getHandler().postDelayed({
                        host.closeApplet()
                        MainThreadHandler.getHandler().postDelayed({
                            host.callMainProcess("finishRunningApplet") {
                                try {
                                    finishRunningApplet(host.appId)
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }
                            }
                        }, 1000)
                    }, 250)
                }
            })
            setNegativeButton(R.string.fin_applet_cancel, null as View.OnClickListener?)
            // Clearing the field on dismiss lets a later failure show a new dialog.
            setOnDismissListener { exitDialog = null }
            setCancelable(false)
        }
        exitDialog?.show()
    }

    private fun showConnectFailure() {
        showExitDialog(R.string.fin_applet_remote_debug_connect_failure)
    }

    private fun showIllegalArgument() {
        showExitDialog(R.string.fin_applet_remote_debug_illegal_argument)
    }

    private fun showDisconnected() {
        showExitDialog(R.string.fin_applet_remote_debug_disconnected)
    }

    /**
     * Sends the server a synthetic DOM.documentUpdated request with the "dom" target once a DOM
     * socket opens.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(TAG, "notifyDomDocumentUpdated")
        val msgData = DebugMessageData(SOCKET_DOM, JsonRpcRequest(null, "DOM.documentUpdated", null))
        val msg = DebugMessage(msgData)
        val textMsg = objectMapper.convertValue(msg, JSONObject::class.java).toString()
        val ok = serverSocket?.send(textMsg)
        FLog.i(TAG, "sent to server:${textMsg} \n$ok")
    }

    /**
     * Unlike the other close methods there is no open flag to clear; switchWebView clears
     * currentWebViewId itself after calling this.
     */
    private fun closeDomSocket() {
        domSocket?.close(4000, "close")
        domSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeSocketOpen = false
        runtimeSocket?.close(4000, "close")
        runtimeSocket = null
    }

    /**
     * Each call builds a new client in which session serves as SocketFactory and Dns and proxies
     * are bypassed, so local DevTools connections go through the session's own sockets.
     */
    private fun createHttpClient(session: DebugSocketFactory): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(session)
            .dns(session)
            .proxy(Proxy.NO_PROXY)
            .build()
    }

}
