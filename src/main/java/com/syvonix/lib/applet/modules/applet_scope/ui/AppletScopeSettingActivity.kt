/*
 * Shows an applet's scopes with switches, followed by the message templates its user subscribed
 * to, and can hand back an authSetting result. onCreate builds the page and the template
 * RecyclerView and starts loading the templates. onResume rebuilds the scope rows each time, so
 * changes made on the location page show on return. onActivityResult swaps in a template edited on
 * the notice page. finish writes the result only when the intent carries EXTRA_FROM_OPEN_SETTING.
 * The page's list is shared by refresh and noticeList, which is appended again at the end of every
 * rebuild.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.RunningAppletManager
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.main.appTitle
import com.syvonix.lib.applet.main.startAppletScopeLocationSettingActivity
import com.syvonix.lib.applet.main.startNoticeManagerActivityForResult
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.utils.FinClipCryptoUtil
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The scopes an applet was given or refused, each with a switch, and the message templates its user
 * subscribed to, each opening its notice settings. Opened by openSetting it returns the resulting
 * authSetting.
 */
class AppletScopeSettingActivity : AppBaseActivity() {

    private lateinit var scopeManager: AppletScopeManager
    private lateinit var list: LinearLayout

    /**
     * Backing list of the adapter; loadTemplates appends to it and onActivityResult replaces
     * entries in place.
     */
    private val templates = ArrayList<TemplateInfo>()
    private lateinit var noticeList: RecyclerView
    /**
     * The adapter is built lazily because it reads intent, which is only available once the
     * activity is attached, after field initializers have run.
     */
    private val noticeAdapter by lazy {
        AppletNoticeRVAdapter(intent.appId.orEmpty(), templates) {
            // A tapped template opens its notice page for REQUEST_CODE_NOTICE; the edited template
            // comes back in onActivityResult.
            startNoticeManagerActivityForResult(REQUEST_CODE_NOTICE, intent.appId.orEmpty(), it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scopeManager = AppletScopeManager(this, intent.appId.orEmpty())
        // list is the inner scroll content, not the root view; the title falls back to the default
        // string when the intent has no appTitle.
        list = createScopePage(this, intent.appTitle ?: getString(R.string.fin_applet_scope_setting_title))
        noticeList = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = noticeAdapter
        }
        // noticeList is not placed here; refresh, first run from onResume, adds it to the page.
        loadTemplates()
    }

    /** The templates the user subscribed to, from the store of the running applet (none when it is not running). */
    private fun loadTemplates() {
        // When the applet is not running or has no store config, no request is made and the
        // template list stays empty.
        val storeConfig = RunningAppletManager.getRunningApplet(intent.appId.orEmpty())?.finAppInfo?.finStoreConfig ?: return
        // The user id is encoded with encodeContentBySM before sending; a null result is sent as
        // an empty string.
        val userId = FinClipCryptoUtil.getInstance().encodeContentBySM(FinAppClient.finAppConfig?.userId) ?: ""
        ApiClientHolder.getAppStoreApi().getUserTemplatesList(gSon.toJson(storeConfig), intent.appId.orEmpty(), userId)
            .enqueue(object : Callback<ApiResponse<AppletTemplateListResp>> {
                override fun onResponse(call: Call<ApiResponse<AppletTemplateListResp>>, response: Response<ApiResponse<AppletTemplateListResp>>) {
                    val list = response.body()?.data?.list ?: return
                    runOnUiThread {
                        // Templates are appended, not replaced; loadTemplates runs only from
                        // onCreate.
                        templates.addAll(list)
                        noticeAdapter.updateItems(templates)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<AppletTemplateListResp>>, t: Throwable) = Unit
            })
    }

    /** A template's notice settings changed: its row shows the new channels. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and canceled results are ignored.
        if (requestCode != REQUEST_CODE_NOTICE || resultCode != Activity.RESULT_OK) return
        // A missing template extra gives null here and ends the method.
        val changed = gSon.fromJson(data?.getStringExtra("EXTRA_TEMPLATE_JSON"), TemplateInfo::class.java) ?: return
        // The edited template is matched by messageTemplateId; an id not in the list changes
        // nothing.
        val index = templates.indexOfFirst { it.messageTemplateId == changed.messageTemplateId }
        if (index >= 0) {
            templates[index] = changed
            noticeAdapter.updateItems(templates)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume shows scope changes made on other pages, such as the location
        // page.
        refresh()
    }

    private fun refresh() {
        list.removeAllViews()
        val names = resources.getStringArray(R.array.fin_applet_scope_names)
        // Internal scopes are hidden, and so is the background location scope, because the single
        // location row covers both location scopes.
        val scopes = scopeManager.getAppletScopeList(false)
            .filter { !AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope) && !it.isLocationBackgroundScope }
        scopes.forEach { bean ->
            val name = names.getOrNull(AppletScopeBean.ALL_SCOPE_LIST.indexOf(bean.scope)) ?: bean.scope
            // Location gets a tappable row that opens the combined location page instead of a
            // switch.
            if (bean.isLocationScope) {
                val row = addScopeRow(list, name)
                row.setOnClickListener { startAppletScopeLocationSettingActivity(intent.appId.orEmpty()) }
            } else {
                val switch = Switch(this)
                switch.text = name
                switch.isChecked = bean.isAllow
                // The listener is attached after isChecked is set, so building the row writes
                // nothing; each toggle then mutates the bean and stores it.
                switch.setOnCheckedChangeListener { _, checked ->
                    bean.status = if (checked) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                    scopeManager.updateAppletScope(bean)
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                addScopeRow(list, null).addView(switch, LinearLayout.LayoutParams(-1, -2))
            }
        }
        // removeAllViews detached noticeList, so it has no parent and can be added again as the
        // last row.
        list.addView(noticeList, LinearLayout.LayoutParams(-1, -2))
    }

    override fun finish() {
        if (intent.getBooleanExtra("EXTRA_FROM_OPEN_SETTING", false)) {
            val scopes = scopeManager.getAppletScopeList(false)
            val authSetting = JSONObject()
            // The combined location status is computed once and reused for every location scope
            // key.
            val location = AppletScopeBean.getCombineLocationScopeStatus(scopes)
            scopes.forEach {
                // Each location scope key, the background one included, reports whether the
                // combined status is at least allow-when-using; for example, choosing "while in
                // use" makes both keys true. Every other scope reports its own isAllow.
                authSetting.put(it.scope, if (it.isLocationScope) location.isAtLeastAllowWhenUsing else it.isAllow)
            }
            val result = JSONObject().put("errMsg", "openSetting:ok").put("authSetting", authSetting)
            // The result is set before super.finish so that it is delivered to the caller.
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_OPEN_SETTING_RESULT", result.toString()))
        }
        super.finish()
    }

    companion object {
        private const val REQUEST_CODE_NOTICE = 1001
    }
}

/** A page with a title over a scrolling list; returns the list. */
internal fun createScopePage(activity: Activity, title: String): LinearLayout {
    // density converts dp to pixels; for example, 12dp at density 2 gives 24px of padding.
    val density = activity.resources.displayMetrics.density
    val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    root.addView(TextView(activity).apply {
        text = title
        textSize = 17f
        gravity = Gravity.CENTER
        setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
    }, LinearLayout.LayoutParams(-1, -2))
    val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // Height 0 with weight 1 makes the scroll view fill the space left below the title.
    root.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
    // This replaces the activity's whole content view, so each page calls createScopePage once.
    activity.setContentView(root)
    return list
}

/** Adds one padded row to the list, with a text when given. */
internal fun addScopeRow(list: LinearLayout, text: String?): LinearLayout {
    // For example, 16dp at density 3 gives 48px on every side.
    val padding = (16 * list.resources.displayMetrics.density).toInt()
    val row = LinearLayout(list.context).apply {
        setPadding(padding, padding, padding, padding)
        if (text != null) addView(TextView(context).apply { this.text = text })
    }
    list.addView(row, LinearLayout.LayoutParams(-1, -2))
    return row
}
