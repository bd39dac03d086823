/*
 * Routes an applet's image bridge calls to an ImageModuleHandler that is created lazily for the
 * host. invoke dispatches on the event name, ignores calls whose param is null, and fails unknown
 * events. The cropImage and editImage calls both go to one handler operation, told apart by a mode
 * string. Saving to the photos album first requests scope.writePhotosAlbum through the applet
 * scope manager. Activity results are forwarded to the handler, and onDestroy reaches the handler
 * only if it was ever built.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent
import com.syvonix.lib.applet.api.BaseImageApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class ImageModule(private val host: Host) : BaseImageApi(host.activity) {
    companion object {
        private const val TAG = "ImageModule"

        private const val API_CHOOSE_IMAGE = "chooseImage"
        private const val API_PREVIEW_IMAGE = "previewImage"
        private const val API_PREVIEW_MEDIA = "previewMedia"
        private const val API_COMPRESS_IMAGE = "compressImage"
        private const val API_SAVE_IMAGE_TO_PHOTOS_ALBUM = "saveImageToPhotosAlbum"
        private const val API_EDIT_IMAGE = "editImage"
        private const val API_CROP_IMAGE = "cropImage"
    }

    /**
     * The Lazy is kept as its own object so that onDestroy can call isInitialized without creating
     * the handler. The delegate on the next property reads through it.
     */
    private val imageModuleHandlerLazy = lazy {
        ImageModuleHandler(host)
    }

    private val imageModuleHandler by imageModuleHandlerLazy

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param callback=$callback")
        // A null param returns without calling the callback, so the caller gets neither success
        // nor failure.
        if (param == null) {
            return
        }
        when (event) {
            API_CHOOSE_IMAGE -> chooseImage(event, param, callback)
            API_PREVIEW_IMAGE -> previewImage(param, callback)
            API_PREVIEW_MEDIA -> previewMedia(param, callback)
            // The handler receives "fixedCrop" or "unFixedCrop" as its event rather than the API
            // name. For example, cropImage maps to "fixedCrop" and editImage maps to
            // "unFixedCrop".
            API_CROP_IMAGE -> executeImageOperation("fixedCrop", param, callback)
            API_EDIT_IMAGE -> executeImageOperation("unFixedCrop", param, callback)
            API_SAVE_IMAGE_TO_PHOTOS_ALBUM -> requestPhotosAlbumScope(event, param, callback)
            API_COMPRESS_IMAGE -> compressImage(param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * These are the same seven names that invoke handles. A name added to one place but not the
     * other ends up either unlisted or falling into onFail.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            API_CHOOSE_IMAGE,
            API_PREVIEW_IMAGE,
            API_PREVIEW_MEDIA,
            API_COMPRESS_IMAGE,
            API_SAVE_IMAGE_TO_PHOTOS_ALBUM,
            API_EDIT_IMAGE,
            API_CROP_IMAGE,
        )
    }

    /**
     * Reading imageModuleHandler here creates the handler if no earlier call has done so.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun onDestroy() {
        // Without this check, destroying the module would build a handler only to destroy it.
        if (imageModuleHandlerLazy.isInitialized()) {
            imageModuleHandler.onDestroy()
        }
    }

    private fun chooseImage(event: String?, param: JSONObject, callback: ICallback?) {
        FLog.d(TAG, "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback?) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback?) {
        imageModuleHandler.previewMedia(param, callback)
    }

    /**
     * A new AppletScopeManager is made on each call. When the scope is granted, the same manager
     * and request are handed to the handler together with the callback.
     */
    private fun requestPhotosAlbumScope(event: String?, param: JSONObject, callback: ICallback) {
        val appletScopeManager = AppletScopeManager(context, host.appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.writePhotosAlbum")
        appletScopeManager.requestScope(host, scopeRequest) { result ->
            if (result) {
                imageModuleHandler.saveImageToPhotosAlbum(
                    event,
                    param,
                    appletScopeManager,
                    scopeRequest,
                    callback
                )
            } else {
                // On denial, the manager is first told that the scope was refused, and then
                // authDeny reports the failure for this event.
                appletScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                authDeny(callback, event)
            }
        }
    }

    private fun compressImage(param: JSONObject, callback: ICallback?) {
        imageModuleHandler.compressImage(param, callback)
    }

    private fun executeImageOperation(event: String?, param: JSONObject, callback: ICallback?) {
        imageModuleHandler.executeImageOperation(event, param, callback)
    }

}
