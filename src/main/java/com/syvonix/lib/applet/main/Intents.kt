/*
 * Builds and launches the Intents that open the applet's screens, and reads back the extras they
 * share. Most helpers put the applet id under EXTRA_APP_ID, add screen-specific extras, and call
 * startActivity or startActivityForResult on the receiver. Objects such as FinAppInfo,
 * AppletScopeManagerConfig and TemplateInfo are turned into JSON strings with gSon before being
 * stored. The Intent extension properties read the same key constants the starters write, so a key
 * must be changed on both sides together. A few helpers only return the Intent and leave starting
 * it to the caller.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.annotation.Keep

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletNoticeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.IntentContextSetter
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.ext.createIntentWithFlags
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.rest.model.TemplateInfo

import java.util.ArrayList

/**
 * Every helper here except startAppletScopeManageActivity writes this key, and Intent.appId reads
 * it. It is internal while the other keys are private, so code outside this file can use it too.
 */
@Keep
internal const val EXTRA_APP_ID = "EXTRA_APP_ID"

private const val EXTRA_APP_TITLE = "EXTRA_APP_TITLE"

private const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"

/**
 * Returns null when the Intent carries no EXTRA_APP_ID, for example one built by
 * startAppletScopeManageActivity.
 */
@get:Keep
internal val Intent.appId: String? get() = getStringExtra(EXTRA_APP_ID)

/**
 * In this file only createAppletScopeSettingIntent writes this key, and it stores whatever title
 * it is given, including null.
 */
internal val Intent.appTitle: String? get() = getStringExtra(EXTRA_APP_TITLE)

internal fun Context.startAboutAppletActivity(appId: String) {
    startActivity(
        createIntent(
            this,
            AboutAppletActivity::class.java,
            EXTRA_APP_ID to appId
        )
    )
}

internal fun Context.startAppletScopeLocationSettingActivity(appId: String) {
    startActivity(
        createIntent(
            this,
            AppletScopeLocationSettingActivity::class.java,
            EXTRA_APP_ID to appId
        )
    )
}

private const val EXTRA_WITH_SUBSCRIPTION = "EXTRA_WITH_SUBSCRIPTION"
private const val EXTRA_FROM_OPEN_SETTING = "EXTRA_FROM_OPEN_SETTING"

/**
 * Returns the Intent instead of starting it, so the caller picks how to launch it. Both flags are
 * always put, so the receiving screen gets an explicit value rather than a missing extra.
 */
internal fun createAppletScopeSettingIntent(
    context: Context,
    appId: String,
    title: String?,
    withSubscription: Boolean,
    fromOpenSetting: Boolean
): Intent {
    return Intent(context, AppletScopeSettingActivity::class.java).apply {
        putExtra(EXTRA_APP_ID, appId)
        putExtra(EXTRA_APP_TITLE, title)
        putExtra(EXTRA_WITH_SUBSCRIPTION, withSubscription)
        putExtra(EXTRA_FROM_OPEN_SETTING, fromOpenSetting)
    }
}

/**
 * Launches the scope settings screen with both withSubscription and fromOpenSetting set to false.
 */
internal fun Context.startAppletScopeSettingActivity(appId: String, title: String?) {
    startActivity(
        createAppletScopeSettingIntent(
            this,
            appId,
            title,
            false,
            false
        )
    )
}

/**
 * When config is null, no "config" extra is added at all. Otherwise the config goes in as a gSon
 * JSON string, so the receiver must handle both a missing key and JSON that needs parsing.
 */
internal fun Context.startAppletScopeManageActivity(config: AppletScopeManagerConfig? = null) {
    if (config != null) {
        startActivity(createIntent(this, AppletScopeManageActivity::class.java, "config" to gSon.toJson(config)))
    } else {
        startActivity(createIntent(this, AppletScopeManageActivity::class.java))
    }
}

/**
 * Feedback screens use this key for the question type; the sub type has its own key below.
 */
private const val QUESTION_TYPE = "QUESTION_TYPE"

private const val QUESTION_SUB_TYPE_KEY = "QUESTION_SUB_TYPE_KEY"

internal fun Context.startFeedBackTypeListActivity(appId: String, type: String) {
    startActivity(
        createIntent(
            this,
            FeedBackTypeListActivity::class.java,
            EXTRA_APP_ID to appId,
            QUESTION_TYPE to type
        )
    )
}

/**
 * Because subType has a default, QUESTION_SUB_TYPE_KEY is put even when the caller passes no sub
 * type.
 */
internal fun Context.startFeedBackSubmitActivity(
    appId: String,
    type: String,
    subType: String = ""
) {
    startActivity(
        createIntent(
            this,
            FeedBackSubmitActivity::class.java,
            EXTRA_APP_ID to appId,
            QUESTION_TYPE to type,
            QUESTION_SUB_TYPE_KEY to subType
        )
    )
}

internal fun Context.startFeedBackAppletActivity(appId: String) {
    startActivity(
        createIntent(
            this,
            FeedBackAppletActivity::class.java,
            EXTRA_APP_ID to appId
        )
    )
}

internal fun Context.startFeedBackSubmitSuccessActivity(appId: String, type: String) {
    startActivity(
        createIntent(
            this,
            FeedBackSubmitSuccessActivity::class.java,
            EXTRA_APP_ID to appId,
            QUESTION_TYPE to type
        )
    )
}

internal fun Context.startFeedBackCombineHintActivity(appId: String) {
    startActivity(
        createIntent(
            this,
            FeedBackCombineHintActivity::class.java,
            EXTRA_APP_ID to appId
        )
    )
}

/**
 * Returns null both when the extra is absent and when gSon.fromJson throws. The exception is only
 * printed, so callers must treat null as "no usable info" and not as an error they can inspect.
 */
internal val Intent.finAppInfo: FinAppInfo? get() = getStringExtra(EXTRA_FIN_APP_INFO)?.let {
    try {
        gSon.fromJson(it, FinAppInfo::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

internal fun Context.startFinAppletTypeInfoActivity(
    appId: String,
    finAppInfo: FinAppInfo,
    isSingleTask: Boolean,
    isSingleProcess: Boolean,
    enableMultiSameApplet: Boolean
) {
    // FinAppInfo is stored as JSON under EXTRA_FIN_APP_INFO, which is the form Intent.finAppInfo
    // parses. The three launch booleans use plain literal keys instead.
    val intent = createIntent(
        this,
        FinAppletTypeInfoActivity::class.java,
        EXTRA_APP_ID to appId,
        EXTRA_FIN_APP_INFO to gSon.toJson(finAppInfo),
        "isSingleTask" to isSingleTask,
        "isSingleProcess" to isSingleProcess,
        "enableMultiSameApplet" to enableMultiSameApplet
    )
    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that is
    // not an Activity. Passing the flag lets this helper work from any Context.
    startActivity(createIntentWithFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK, IntentContextSetter(this)))
}

/**
 * This overload writes no EXTRA_FIN_APP_INFO, so Intent.finAppInfo returns null on the receiving
 * side. The Error object goes to createIntent under "error" as it is, with no gSon step.
 */
internal fun Context.startFinAppletTypeInfoActivity(appId: String, error: Error) {
    val intent = createIntent(
        this,
        FinAppletTypeInfoActivity::class.java,
        EXTRA_APP_ID to appId,
        "error" to error
    )
    startActivity(createIntentWithFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK, IntentContextSetter(this)))
}

/**
 * title, data and disableTbsFromRequest can be null and are still passed as pairs to createIntent.
 * type and pageType fall back to "default" when not given.
 */
internal fun Context.startWebViewActivity(
    appId: String,
    disableTbsFromRequest: Boolean?,
    url: String,
    title: String? = null,
    type: String = "default",
    data: String? = null,
    pageType: String = "default"
) {
    startActivity(
        createIntent(
            this,
            WebViewActivity::class.java,
            EXTRA_APP_ID to appId,
            "url" to url,
            "title" to title,
            "type" to type,
            "data" to data,
            "disableTbsFromRequest" to disableTbsFromRequest,
            "pageType" to pageType
        )
    )
}

/**
 * This helper is declared on Activity because makeSceneTransitionAnimation needs an Activity.
 * position is stored under "index" and refers to an entry in mediaData, which may be null.
 */
internal fun Activity.startMediaViewerActivity(
    appId: String,
    mediaData: ArrayList<MediaViewerData>?,
    position: Int,
    mediaFileCacheDir: String,
    sourceView: View? = null
) {
    val intent = Intent(this, MediaViewerActivity::class.java).apply {
        putExtra(EXTRA_APP_ID, appId)
        putParcelableArrayListExtra("mediaData", mediaData)
        putExtra("index", position)
        putExtra("mediaFileCacheDir", mediaFileCacheDir)
    }
    // With a sourceView, the launch uses a shared-element transition named by
    // R.string.fin_applet_share_element. The receiving view needs the same transition name for the
    // animation to match; without a sourceView it is a plain start.
    if (sourceView != null) {
        startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(
                this,
                sourceView,
                getString(R.string.fin_applet_share_element)
            ).toBundle()
        )
    } else {
        startActivity(intent)
    }
}

/**
 * Returns only the Intent carrying the applet id, so the caller decides how the camera screen is
 * started.
 */
internal fun createEasyCameraIntent(context: Context, appId: String): Intent {
    return Intent(context, EasyCameraActivity::class.java).apply {
        putExtra(EXTRA_APP_ID, appId)
    }
}

/**
 * The result arrives in this Activity's onActivityResult under requestCode. The extra keys differ
 * from the parameter names: cacheDir goes under "imgFileCacheDir", editeMode under "imgEditeMode"
 * and cropScale under "imgCropScale".
 */
internal fun Activity.startImageEditeActivityForResult(
    requestCode: Int,
    appId: String,
    filePath: String,
    cacheDir: String,
    editeMode: String,
    cropScale: String
) {
    startActivityForResult(Intent(this, ImageEditeActivity::class.java).apply {
        putExtra(EXTRA_APP_ID, appId)
        putExtra("filePath", filePath)
        putExtra("imgFileCacheDir", cacheDir)
        putExtra("imgEditeMode", editeMode)
        putExtra("imgCropScale", cropScale)
    }, requestCode)
}

internal fun Activity.startNoticeManagerActivityForResult(
    requestCode: Int,
    appId: String,
    template: TemplateInfo
) {
    // The template goes through gSon.toJson before it is put under "EXTRA_TEMPLATE_JSON".
    val json = gSon.toJson(template)
    // putExtra returns the same Intent, so the chained calls make the run block evaluate to the
    // filled Intent that startActivityForResult receives.
    startActivityForResult(Intent(this, AppletNoticeManageActivity::class.java).run {
        putExtra(EXTRA_APP_ID, appId).putExtra("EXTRA_TEMPLATE_JSON", json)
    }, requestCode)
}
