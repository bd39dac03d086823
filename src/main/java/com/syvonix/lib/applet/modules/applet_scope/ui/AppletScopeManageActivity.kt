package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.startAppletScopeSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applets used on this device; a tap opens one applet's scope settings. The optional "config"
 * extra (AppletScopeManagerConfig as JSON) sets the title and limits the list.
 */
class AppletScopeManageActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = intent.getStringExtra("config")?.let {
            try {
                gSon.fromJson(it, AppletScopeManagerConfig::class.java)
            } catch (e: Exception) {
                null
            }
        }
        val list = createScopePage(this, config?.title ?: getString(R.string.fin_applet_scope_manage_title))
        val applets = FinAppClient.finAppManager.getUsedApplets()
            .filter { config?.appIds == null || config.appIds.contains(it.id) }
        applets.forEach { applet ->
            addScopeRow(list, applet.name ?: applet.id).setOnClickListener {
                startAppletScopeSettingActivity(applet.id.orEmpty(), applet.name)
            }
        }
    }
}
