/*
 * Builds the page in code on creation from the running applet's info, looked up through the appId
 * in the launching intent, and closes at once when no info is found. The layout is a vertical,
 * centered column holding a 64dp icon, the title at 18sp, a version line and the description.
 * Every size is scaled by screen density.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.imageloader.loadImage

/**
 * The "about" page of a running applet: its icon, name, version and description.
 */
class AboutAppletActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing appId in the intent is looked up as an empty string.
        val info = FinAppEnv.getFinContext(intent.appId.orEmpty())?.finAppInfo
        if (info == null) {
            finish()
            // Returning here means setContentView never runs for a page that is finishing.
            return
        }
        title = getString(R.string.fin_applet_about_title)
        val density = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val padding = (24 * density).toInt()
            // Top padding is twice the rest: at density 2.0, 48px left, right and bottom, and 96px
            // top.
            setPadding(padding, padding * 2, padding, padding)
        }
        val icon = ImageView(this)
        // A 64dp square icon: at density 2.625 that is 168 by 168 pixels, and toInt truncates any
        // fraction.
        root.addView(icon, LinearLayout.LayoutParams((64 * density).toInt(), (64 * density).toInt()))
        loadImage(icon, info.appAvatar)
        root.addView(TextView(this).apply {
            textSize = 18f
            gravity = Gravity.CENTER
            text = info.appTitle.orEmpty()
        })
        root.addView(TextView(this).apply {
            gravity = Gravity.CENTER
            // The version is formatted into the placeholder of the string resource; a null version
            // shows as empty.
            text = getString(R.string.fin_applet_about_version, info.appVersion.orEmpty())
        })
        root.addView(TextView(this).apply {
            setPadding(0, (16 * density).toInt(), 0, 0)
            text = info.appDescription.orEmpty()
        })
        setContentView(root)
    }
}
