/*
 * Shows one message template's delivery channels as a checkable list and returns the template to
 * the caller only if a channel's status changed. The template arrives as JSON in an intent extra,
 * and its channel statuses are saved by channel code. Toggles write 1 or 2 back into the same
 * channel objects. finish compares them with the saved statuses to choose between RESULT_OK with
 * the updated JSON and RESULT_CANCELED.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeAuthRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletNoticeAuthTypeCheckCallback
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo
import kotlinx.android.synthetic.main.fin_applet_activity_applet_notice_manage.*
import com.syvonix.lib.applet.modules.ext.nullToEmpty

class AppletNoticeManageActivity : AppBaseActivity() {

    /**
     * Channel status as received, keyed by channel code. A later channel with the same code
     * overwrites an earlier one.
     */
    private val initialChannelStatus: MutableMap<String, Int> = mutableMapOf()

    private val appId by lazy {
        val appId = intent.appId.nullToEmpty()
        appId
    }

    /**
     * Parsed once, on first access. The checkbox callback changes the channel objects inside it,
     * and finish reads them back.
     */
    private val template: TemplateInfo by lazy {
        val json = intent.getStringExtra("EXTRA_TEMPLATE_JSON")
        val data = gSon.fromJson(json, TemplateInfo::class.java)
        data
    }

    private lateinit var noticeAdapter: AppletNoticeAuthRVAdapter

    private lateinit var noticeAuthTypies: List<TemplateChannelAuthInfo>

    private fun initView() {
        // Splits the system insets: left and right go to the root, top to the navigation bar, and
        // bottom to the list, each view keeping its other padding.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(
                v: View,
                insets: WindowInsetsCompat
            ): WindowInsetsCompat {
                root.setPadding(
                    insets.systemWindowInsetLeft,
                    root.paddingTop,
                    insets.systemWindowInsetRight,
                    root.paddingBottom
                )
                v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
                rv.setPadding(
                    rv.paddingLeft,
                    rv.paddingTop,
                    rv.paddingRight,
                    insets.systemWindowInsetBottom
                )
                return insets
            }
        })
        navigationBar.setTitle(getString(R.string.fat_message_notification_manager))

        tvHint.text = getString(R.string.fat_message_x_authorization, template.title ?: "")

        //获取推送权限的类型
        val authTypies = arrayListOf<TemplateChannelAuthInfo>()
        template.channels.forEach {
            // Status 1 is shown as checked, and any other value is shown as unchecked.
            initialChannelStatus[it.channelCode] = it.channelStatus
            authTypies.add(
                TemplateChannelAuthInfo(template.messageTemplateId, it.channelName, it.channelCode, it.channelStatus == 1, it.updateTime)
            )
        }
        noticeAuthTypies = authTypies

        noticeAdapter = AppletNoticeAuthRVAdapter(appId, noticeAuthTypies, object : AppletNoticeAuthTypeCheckCallback {
            override fun onCheckChanged(bean: TemplateChannelAuthInfo) {
                // Every channel with the toggled code gets the new status, so the template itself
                // holds the user's choices.
                val status = if (bean.isChecked) 1 else 2
                template.channels.forEach {
                    if (it.channelCode == bean.channelCode) {
                        it.channelStatus = status
                    }
                }
            }
        })
        rv.adapter = noticeAdapter
    }

    override fun finish() {
        if (template.channels.isNotEmpty()) {
            template.channels.forEach {
                // A channel with no saved entry counts as changed. Example: with channels A=1 and
                // B=2, unchecking A sets it to 2, which differs from 1 and gives RESULT_OK.
                // Unchecking and then rechecking A restores 1 and gives RESULT_CANCELED.
                if (initialChannelStatus[it.channelCode] == null || initialChannelStatus[it.channelCode] != it.channelStatus) {
                    // Runs only once, on the first changed channel, before the template is
                    // serialized, and the loop then returns.
                    template.updateAuthResult()
                    val json = gSon.toJson(template)
                    val intent = Intent().apply {
                        putExtra("EXTRA_TEMPLATE_JSON", json)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    super.finish()
                    return
                }
            }
            setResult(Activity.RESULT_CANCELED)
            super.finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
            super.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_notice_manage)
        initView()
    }
}
