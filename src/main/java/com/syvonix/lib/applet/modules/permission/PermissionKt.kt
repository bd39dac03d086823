/*
 * Asks for Android runtime permissions through a chain of callbacks. askForPermissions or
 * checkPermissions builds a PermissionRequest, and go() first checks the host manifest, then the
 * permissions already granted. It passes only the missing ones to a headless PermissionFragment,
 * which sends the user's answers back as a list of denied permissions.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * A runtime permission request: go() asks for the permissions not yet granted. A permission the
 * host app does not declare in its manifest cannot be asked for; the applet then gets
 * onDisallowByApplet.
 */
class PermissionRequest internal constructor(
    private val activity: Activity,
    private val permissions: Array<out String>
) {
    /**
     * Each callback is optional, and one left unset is skipped.
     */
    private var onGranted: (() -> Unit)? = null
    private var onDenied: ((List<String>) -> Unit)? = null
    private var onDisallow: (() -> Unit)? = null

    fun onGranted(action: () -> Unit) = apply { onGranted = action }

    fun onDenied(action: (List<String>) -> Unit) = apply { onDenied = action }

    fun onDisallowByApplet(action: () -> Unit) = apply { onDisallow = action }

    fun go() {
        val declared = try {
            activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions.orEmpty().toSet()
        } catch (e: PackageManager.NameNotFoundException) {
            // With no package info the declared set is empty, so any non-empty request goes to
            // onDisallow.
            emptySet()
        }
        if (!declared.containsAll(permissions.toList())) {
            onDisallow?.invoke()
            return
        }
        // For example, asking for CAMERA and RECORD_AUDIO with CAMERA already granted sends only
        // RECORD_AUDIO to the fragment. If the user denies it, onDenied gets [RECORD_AUDIO]. An
        // empty request reaches onGranted here.
        val notGranted = permissions.filterNot { isPermissionGranted(activity, it) }
        if (notGranted.isEmpty()) {
            onGranted?.invoke()
            return
        }
        PermissionFragment.request(activity, notGranted.toTypedArray()) { denied ->
            if (denied.isEmpty()) onGranted?.invoke() else onDenied?.invoke(denied)
        }
    }
}

/**
 * Headless fragment that asks for the permissions and hands the denied ones to its callback.
 */
@Suppress("DEPRECATION")
class PermissionFragment : Fragment() {
    private var permissions: Array<String> = emptyArray()
    private var callback: ((List<String>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the callback set by request() across configuration changes.
        retainInstance = true
        // A fragment not created through request() has no callback, so it removes itself instead
        // of asking.
        if (callback == null) {
            remove()
        } else {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // Empty result arrays mean the request was interrupted, so every requested permission
        // counts as denied. A missing grant result also counts as denied.
        val denied = if (permissions.isEmpty()) this.permissions.toList()
        else permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        remove()
        callback?.invoke(denied)
        // The callback is cleared so it fires at most once.
        callback = null
    }

    private fun remove() {
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        private const val REQUEST_CODE = 0x4650

        fun request(activity: Activity, permissions: Array<String>, callback: (List<String>) -> Unit) {
            val fragment = PermissionFragment()
            fragment.permissions = permissions
            fragment.callback = callback
            // The fragment's onCreate then starts the request. Committing with state loss lets
            // this run even after the activity has saved its state.
            activity.fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
        }
    }
}

fun askForPermissions(activity: Activity, vararg permissions: String): PermissionRequest {
    return PermissionRequest(activity, permissions)
}

fun Activity.checkPermissions(
    vararg permissions: String,
    onGranted: () -> Unit,
    onDenied: (List<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    askForPermissions(this, *permissions)
        .onGranted(onGranted)
        .onDenied(onDenied)
        .onDisallowByApplet(onDisabledRequest)
        .go()
}

/**
 * With no permissions given, this returns true.
 */
fun isPermissionGranted(context: Context, vararg permissions: String): Boolean {
    return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
