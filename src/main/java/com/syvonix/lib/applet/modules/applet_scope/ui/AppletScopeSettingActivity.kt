package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.main.appTitle
import com.syvonix.lib.applet.main.startAppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import org.json.JSONObject

/**
 * The scopes an applet was given or refused, each with a switch. Opened by openSetting it returns
 * the resulting authSetting.
 */
class AppletScopeSettingActivity : AppBaseActivity() {

    private lateinit var scopeManager: AppletScopeManager
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scopeManager = AppletScopeManager(this, intent.appId.orEmpty())
        list = createScopePage(this, intent.appTitle ?: getString(R.string.fin_applet_scope_setting_title))
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        list.removeAllViews()
        val names = resources.getStringArray(R.array.fin_applet_scope_names)
        val scopes = scopeManager.getAppletScopeList(false)
            .filter { !AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope) && !it.isLocationBackgroundScope }
        scopes.forEach { bean ->
            val name = names.getOrNull(AppletScopeBean.ALL_SCOPE_LIST.indexOf(bean.scope)) ?: bean.scope
            if (bean.isLocationScope) {
                val row = addScopeRow(list, name)
                row.setOnClickListener { startAppletScopeLocationSettingActivity(intent.appId.orEmpty()) }
            } else {
                val switch = Switch(this)
                switch.text = name
                switch.isChecked = bean.isAllow
                switch.setOnCheckedChangeListener { _, checked ->
                    bean.status = if (checked) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                    scopeManager.updateAppletScope(bean)
                }
                addScopeRow(list, null).addView(switch, LinearLayout.LayoutParams(-1, -2))
            }
        }
    }

    override fun finish() {
        if (intent.getBooleanExtra("EXTRA_FROM_OPEN_SETTING", false)) {
            val scopes = scopeManager.getAppletScopeList(false)
            val authSetting = JSONObject()
            val location = AppletScopeBean.getCombineLocationScopeStatus(scopes)
            scopes.forEach {
                authSetting.put(it.scope, if (it.isLocationScope) location.isAtLeastAllowWhenUsing else it.isAllow)
            }
            val result = JSONObject().put("errMsg", "openSetting:ok").put("authSetting", authSetting)
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_OPEN_SETTING_RESULT", result.toString()))
        }
        super.finish()
    }
}

/** A page with a title over a scrolling list; returns the list. */
internal fun createScopePage(activity: Activity, title: String): LinearLayout {
    val density = activity.resources.displayMetrics.density
    val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    root.addView(TextView(activity).apply {
        text = title
        textSize = 17f
        gravity = Gravity.CENTER
        setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
    }, LinearLayout.LayoutParams(-1, -2))
    val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    root.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
    activity.setContentView(root)
    return list
}

/** Adds one padded row to the list, with a text when given. */
internal fun addScopeRow(list: LinearLayout, text: String?): LinearLayout {
    val padding = (16 * list.resources.displayMetrics.density).toInt()
    val row = LinearLayout(list.context).apply {
        setPadding(padding, padding, padding, padding)
        if (text != null) addView(TextView(context).apply { this.text = text })
    }
    list.addView(row, LinearLayout.LayoutParams(-1, -2))
    return row
}
