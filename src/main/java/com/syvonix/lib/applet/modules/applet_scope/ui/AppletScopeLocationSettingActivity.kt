/*
 * Builds a page with one radio group for an applet's location access and stores the choice as two
 * separate scopes. The current combined status comes from the scope manager's list and checks the
 * matching button. Each later change maps the chosen option onto the foreground and background
 * location scopes and updates both.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.AppBaseActivity

/**
 * Sets an applet's location scopes together: not allowed, allowed while in use, or always
 * (foreground and background).
 */
class AppletScopeLocationSettingActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing appId becomes an empty string rather than null.
        val scopeManager = AppletScopeManager(this, intent.appId.orEmpty())
        val list = createScopePage(this, getString(R.string.fin_applet_scope_location_title))
        val options = listOf(
            AppletScopeBean.CombineLocationStatus.DISALLOW to R.string.fin_applet_scope_location_disallow,
            AppletScopeBean.CombineLocationStatus.ALLOW_WHEN_USING to R.string.fin_applet_scope_location_allow_when_using,
            AppletScopeBean.CombineLocationStatus.ALLOW_ALWAYS to R.string.fin_applet_scope_location_allow_always
        )
        // The combined status is derived from the whole scope list; if no option equals it, no
        // button starts checked.
        val current = AppletScopeBean.getCombineLocationScopeStatus(scopeManager.getAppletScopeList(false))
        val group = RadioGroup(this)
        options.forEachIndexed { i, (status, text) ->
            group.addView(RadioButton(this).apply {
                // Ids are i + 1, so the listener maps checkedId back with checkedId - 1; for
                // example, the third option gets id 3 and reads options[2].
                id = i + 1
                setText(text)
                isChecked = status == current
            })
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            val status = options[checkedId - 1].first
            // The foreground scope follows isAtLeastAllowWhenUsing of the chosen status, and only
            // ALLOW_ALWAYS allows the background scope.
            val foreground = if (status.isAtLeastAllowWhenUsing) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
            val background = if (status == AppletScopeBean.CombineLocationStatus.ALLOW_ALWAYS) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
            // Both scopes are written on every change, foreground first.
            scopeManager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, foreground))
            scopeManager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND, background))
        }
        // The row has no text and only hosts the radio group.
        addScopeRow(list, null).addView(group)
    }
}
