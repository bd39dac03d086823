package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.model.FileInfo

/** Optional media picker module that chooses images or videos for an applet. */
interface IMediaPickerAppletHandler {

    fun hasImageEngineDelegate(): Boolean

    fun chooseMedia(
        activity: Activity,
        appId: String,
        maxCount: Int,
        isCompressed: Boolean,
        mimeTypes: List<String>,
        onResult: (Boolean, List<FileInfo>?) -> Unit,
        onCancel: () -> Unit,
        onPermissionDenied: (List<String>) -> Unit
    )
}
