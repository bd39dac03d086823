/*
 * Stores one applet's per-user scope decisions in SharedPreferences: the file name is the MD5 of
 * "fin_applet_<appId>_<uid>" followed by "_scope", each key is a scope, and each value is a Status
 * name. Change listeners sit in a process-wide list keyed by appId, so an update through any
 * manager of an applet notifies listeners registered through every other manager of it.
 * requestScope runs a four-node chain on the UI thread and delivers a single result.
 * preRequestAuth maps scopes to Android permissions before the dialog.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.applet_scope.chain.node.PrivacyRequestScopeStatus
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeAuthStrategyChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeCheckAutoAuthorizeChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeFilterChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeRequestChainNode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.utils.MD5Utils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the user's scope decisions of one applet (per user) in a preference file and runs scope
 * requests through the request chain.
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    /**
     * Called after every updateAppletScope for the same appId, on the thread that made the update.
     */
    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    companion object {
        private const val TAG = "AppletScopeManager"

        /**
         * Shared by every instance; CopyOnWriteArrayList lets updateAppletScope iterate while
         * other code registers or unregisters listeners.
         */
        private val listeners = CopyOnWriteArrayList<Pair<String, AppletScopeListener>>()

        /** The applet's local preference file of this user. */
        @JvmStatic
        fun getLocalPreferenceName(appId: String, uid: String): String = "fin_applet_${appId}_$uid"

        /**
         * The digest of the local preference name; the scope file is this digest with "_scope"
         * appended.
         */
        @JvmStatic
        fun getLocalMD5PreferenceName(appId: String, uid: String): String =
            MD5Utils.md5(getLocalPreferenceName(appId, uid))

        /** The scope preference file that belongs to a local preference file. */
        @JvmStatic
        fun getScopePreferenceName(name: String): String = "${name}_scope"

        /**
         * writePhotosAlbum needs WRITE_EXTERNAL_STORAGE only below Android 10, and bluetooth needs
         * BLUETOOTH_CONNECT only from Android 12 on; every other scope, including unknown ones,
         * maps to no permission.
         */
        private fun scopeToPermissions(scope: String): Array<String> = when (scope) {
            "scope.camera" -> arrayOf(Manifest.permission.CAMERA)
            "scope.record" -> arrayOf(Manifest.permission.RECORD_AUDIO)
            AppletScopeBean.SCOPE_USER_LOCATION, AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND ->
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            "scope.writePhotosAlbum" ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else arrayOf()
            "scope.addPhoneContact" -> arrayOf(Manifest.permission.WRITE_CONTACTS)
            "scope.addPhoneCalendar" -> arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            "scope.bluetooth" ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else arrayOf()
            else -> arrayOf()
        }
    }

    /**
     * Listeners added through this instance, so unregisterScopeChange removes only those.
     */
    private val ownListeners = ArrayList<AppletScopeListener>()

    /**
     * Starts as the context when that is an Activity; requestScope later replaces it with the
     * host's activity.
     */
    private var activity: Activity? = context as? Activity

    /** The chain param of the request in progress; a dialog refusal ends it. */
    private var pendingParam: ScopeRequestChainParam? = null

    /**
     * Looked up on every access, so a changed userId switches to that user's file the next time it
     * is used.
     */
    private val preferences
        get() = context.getSharedPreferences(
            getScopePreferenceName(getLocalMD5PreferenceName(appId, FinAppEnv.finAppConfig.userId.orEmpty())),
            Context.MODE_PRIVATE
        )

    /**
     * The stored decisions. With withUnset, every scope not decided yet is added as UNSET.
     */
    fun getAppletScopeList(withUnset: Boolean): List<AppletScopeBean> {
        val all = preferences.all
        // Entries whose value is not a String or does not name a Status are dropped: "ALLOW"
        // becomes an ALLOW bean, while any other text is skipped. Stored keys outside
        // ALL_SCOPE_LIST are kept.
        val list = all.mapNotNull { (scope, status) ->
            val value = (status as? String)?.let { s -> AppletScopeBean.Status.values().find { it.name == s } }
            value?.let { AppletScopeBean(scope, it) }
        }.toMutableList()
        if (withUnset) {
            // Missing scopes are appended in ALL_SCOPE_LIST order, after the stored ones.
            AppletScopeBean.ALL_SCOPE_LIST.filter { scope -> list.none { it.scope == scope } }
                .forEach { list.add(AppletScopeBean(it)) }
        }
        return list
    }

    fun updateAppletScope(bean: AppletScopeBean) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read right after sees the new status.
        preferences.edit().putString(bean.scope, bean.status.name).apply()
        // Matches on appId, so listeners registered through other managers of the same applet are
        // notified as well.
        listeners.filter { it.first == appId }.forEach { it.second.onScopeChanged(bean) }
    }

    /** A bean with the stored status for a known scope, or null for an unknown one. */
    fun isScopeValid(scope: String): AppletScopeBean? {
        // An unknown scope gives null; a known but undecided scope gives a new UNSET bean.
        if (!AppletScopeBean.ALL_SCOPE_LIST.contains(scope)) return null
        return getAppletScopeList(false).find { it.scope == scope } ?: AppletScopeBean(scope)
    }

    fun registerScopeChange(listener: AppletScopeListener) {
        // Registering the same listener twice adds it twice, and it is then notified twice.
        ownListeners.add(listener)
        listeners.add(appId to listener)
    }

    fun unregisterScopeChange() {
        // Removes every global entry whose listener this instance added, whatever appId that entry
        // carries.
        listeners.removeAll { ownListeners.contains(it.second) }
        ownListeners.clear()
    }

    fun getPrivacyRequestScopeStatus(request: ScopeRequest, privacySetting: PrivacySetting?): PrivacyRequestScopeStatus {
        val once = mutableListOf<String>()
        val always = mutableListOf<String>()
        request.requestScopeList.forEach { bean ->
            val id = AppletScopeBean.scopeToPermissionId(bean.scope)
            // "scope.camera" is matched against permissionId "camera"; when there is no privacy
            // setting or no matching entry, the scope appears in neither list.
            val permission = privacySetting?.permissionList?.find { it.permissionId == id } ?: return@forEach
            if (permission.requestOnce()) once.add(bean.scope)
            // One scope can land in both lists when both flags are true.
            if (permission.alwaysRequest()) always.add(bean.scope)
        }
        return PrivacyRequestScopeStatus(once, always)
    }

    /**
     * Asks for the Android permissions behind the scopes before the scope dialog; scopes with none
     * pass at once.
     */
    fun preRequestAuth(scopes: Array<String>, callback: (Boolean) -> Unit) {
        // distinct removes duplicates: userLocation together with userLocationBackground asks for
        // the same two location permissions only once.
        val permissions = scopes.flatMap { scopeToPermissions(it).toList() }.distinct()
        val activity = activity
        // With no permission to ask for, or no activity to ask from, the scopes pass as granted.
        if (permissions.isEmpty() || activity == null) {
            callback(true)
            return
        }
        // A denied request and a disabled request are both reported as false.
        activity.checkPermissions(*permissions.toTypedArray(), onGranted = {
            callback(true)
        }, onDenied = {
            callback(false)
        }, onDisabledRequest = {
            callback(false)
        })
    }

    /**
     * Runs the request chain: auto-authorize, description strategy, the stored decisions, then a
     * dialog per scope still open. callback gets the result once, on the main thread.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        val activity = host.activity
        // Stored so that later preRequestAuth calls ask from the host's activity.
        this.activity = activity
        val param = ScopeRequestChainParam(activity, host.finAppInfo, host.finAppConfig, this, request)
        param.chainCallback = object : IScopeRequestChainCallback {
            private var done = false

            override fun onRequestDone(result: ScopeRequestChainResult) {
                // A chain node and denyRequest may both report a result; only the first report
                // counts.
                if (done) return
                done = true
                // Cleared so that a later denyRequest finds nothing to end.
                pendingParam = null
                activity.runOnUiThread { callback(result.allow) }
            }
        }
        // Set before the chain starts so that a dialog shown during the chain can end it through
        // denyRequest. Only the latest request is held here.
        pendingParam = param
        val processor = ScopeRequestChainProcessor()
        processor.addNode(ScopeCheckAutoAuthorizeChainNode())
        processor.addNode(ScopeAuthStrategyChainNode())
        processor.addNode(ScopeFilterChainNode())
        processor.addNode(ScopeRequestChainNode())
        // requestScope may be called from any thread; both the chain start and the final callback
        // are posted to the UI thread.
        activity.runOnUiThread { processor.start(param) }
    }

    /** A scope dialog was refused: the request in progress ends refused. */
    internal fun denyRequest() {
        // A result built with no arguments reports the refusal; with no request pending nothing
        // happens.
        pendingParam?.chainCallback?.onRequestDone(ScopeRequestChainResult())
    }

    /** Logs the Android permission result that followed an allowed scope. */
    fun authResultCallback(scope: String, allow: Boolean) {
        // Only logs the result; no stored state changes.
        FLog.d(TAG, "authResult appId=$appId scope=$scope allow=$allow")
    }
}
