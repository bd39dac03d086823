package com.syvonix.lib.applet.modules.store

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.main.finAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * The screen of a trial (QR code) start: with the applet's info it names the applet and its type
 * and starts it on confirm, with the task flags it was opened with; with the error of a failed
 * start it shows the error's title and "message(code)". The button closes the screen either way.
 */
class FinAppletTypeInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = intent.finAppInfo
        val error = intent.getSerializableExtra("error") as? Error
        val title = TextView(this).apply { textSize = 18f }
        val message = TextView(this)
        val button = Button(this).apply { setText(R.string.fin_applet_confirm) }
        if (error != null || info == null) {
            title.text = error?.title.orEmpty()
            message.text = "${error?.message.orEmpty()}(${error?.errCode})"
            button.setOnClickListener { finish() }
        } else {
            title.text = info.appTitle ?: intent.appId
            message.text = info.appType
            button.setOnClickListener {
                FinAppClient.finAppManager.startTrialAppDirectly(
                    this,
                    info,
                    intent.getBooleanExtra("isSingleTask", false),
                    intent.getBooleanExtra("isSingleProcess", false),
                    intent.getBooleanExtra("enableMultiSameApplet", false)
                )
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(title)
            addView(message)
            addView(button)
        })
    }
}
