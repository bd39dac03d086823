/*
 * Extends BaseWebChromeClient with page callbacks. It grows the database quota and prompts for
 * geolocation, camera and microphone access. It confirms alerts, hands file choosing to a picker
 * and forwards progress and title to an optional WebChromeCallback. Runtime permissions go through
 * checkPermissions, and each of its onGranted, onDenied and onDisabledRequest branches answers the
 * WebView request, either directly or through dialog buttons. File choosing goes to a lazily
 * created FinHTMLWebViewFilePicker, which also needs activity results passed on through
 * onActivityResult. The webview and callback fields are set from outside this class.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.JsResult

@Keep
open class FinHTMLWebChromeClient(activity: Activity) :
    BaseWebChromeClient(activity) {

    /**
     * Listener that gets title and progress changes after the base class has handled each one.
     */
    interface WebChromeCallback {
        fun onReceivedTitle2(webView: IWebView, title: String?)
        fun onProgressChanged2(webView: IWebView, progress: Int)
    }

    /**
     * Being lazy, the picker reads host's appId on first use rather than at construction; if host
     * is still null then, an empty appId is used for the rest of this instance's life.
     */
    private val filePicker by lazy {
        FinHTMLWebViewFilePicker(
            activity,
            (host?.appId ?: "")
        )
    }

    internal var webview: IWebView? = null

    internal var callback: WebChromeCallback? = null

    /**
     * Must be called from the activity's onActivityResult so the picker can deliver the chosen
     * files; if the picker does not exist yet, this call creates it.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        filePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        currentQuota: Long,
        estimatedSize: Long,
        totalUsedQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // The new quota is twice the total already used, whatever estimatedSize is: 5 MB used
        // gives 10 MB, and 0 used gives 0.
        val size = totalUsedQuota * 2
        quotaUpdater.updateQuota(size)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback
    ) {
        // The system location permission is checked first, and only once it is granted does a
        // dialog name the origin to the user. Every outcome passes retain as false, so no choice
        // is remembered.
        activity.checkPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            onGranted = {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(origin + activity.getString(AppResources.string.fin_applet_request_location_information))
                builder.setPositiveButton(activity.getString(AppResources.string.fin_applet_allow), DialogInterface.OnClickListener { _, _ ->
                    callback.invoke(origin, true, false)
                })
                builder.setNegativeButton(activity.getString(AppResources.string.fin_applet_scope_location_disallow), DialogInterface.OnClickListener { _, _ ->
                    callback.invoke(origin, false, false)
                })
                builder.setOnCancelListener { callback.invoke(origin, false, false) }
                builder.create().show()
            },
            onDenied = {
                callback.invoke(origin, false, false)
            },
            onDisabledRequest = {
                callback.invoke(origin, false, false)
            }
        )

    }

    override fun onJsAlert(
        webView: IWebView,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean {
        // The alert is confirmed at once, and the base class still runs and decides the return
        // value.
        result.confirm()
        return super.onJsAlert(webView, url, message, result)
    }


    override fun onPermissionRequest(request: PermissionRequest) {
        // Only audio and video capture are granted, each behind its runtime permission.
        val resources = request.resources.filter {
            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }.toTypedArray()
        if (resources.isEmpty()) {
            request.deny()
            return
        }
        // Each kept resource maps to one runtime permission, so a request for audio and video
        // needs both RECORD_AUDIO and CAMERA. Only the filtered resources are ever granted.
        val setPermissions = HashSet<String>()
        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            setPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            setPermissions.add(Manifest.permission.CAMERA)
        }
        // If isPermissionGranted reports the set as granted, the request is granted without asking
        // the user.
        if (isPermissionGranted(activity, *setPermissions.toTypedArray())) {
            request.grant(resources)
        } else {
            activity.checkPermissions(
                *setPermissions.toTypedArray(),
                onGranted = {
                    request.grant(resources)
                },
                onDenied = {
                    request.deny()
                },
                onDisabledRequest = {
                    request.deny()
                }
            )
        }
    }

    /**
     * The base handling runs first; after it, the callback, if set, gets the same values.
     */
    override fun onProgressChanged(webView: IWebView, newProgress: Int) {
        super.onProgressChanged(webView, newProgress)
        this.callback?.onProgressChanged2(webView, newProgress)
    }

    override fun onReceivedTitle(webView: IWebView, title: String?) {
        super.onReceivedTitle(webView, title)
        this.callback?.onReceivedTitle2(webView, title)
    }

    override fun onShowFileChooser(
        webView: IWebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        // The picker's Boolean is returned unchanged.
        return filePicker.onShowFileChooser(filePathCallback, fileChooserParams)
    }

    override fun openFileChooser(
        valueCallback: ValueCallback<Uri>,
        acceptType: String,
        capture: String
    ) {
        // The capture argument is not passed on to the picker.
        filePicker.openFileChooser(valueCallback, acceptType)
    }

}
