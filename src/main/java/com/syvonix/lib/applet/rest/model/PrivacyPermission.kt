/*
 * Models one mini-app privacy permission and turns its effective-type code into prompting checks,
 * built from text fields to form a display string. A code other than 1 or 2 makes both checks
 * return false.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.R as AppResources
import com.syvonix.lib.applet.modules.ext.getLocalResString

data class PrivacyPermission(
    val privacyPermissionMiniAppId: String,
    val privacyPermissionTemplateId: String,
    val permissionId: String,
    val privacyPermissionName: String,
    val privacyPermissionDesc: String?,
    val purposeContent: String?,
    val privacyPermissionAuthType: Int,
    val privacyPermissionEffectiveType: Int,
    val privacyPermissionSource: Int
) {
    // 始终询问
    fun alwaysRequest() = privacyPermissionEffectiveType == 2

    // 首次询问
    fun requestOnce() = privacyPermissionEffectiveType == 1

    private fun isNotConfiguredPermissionDesc(): Boolean {
        return purposeContent.isNullOrEmpty() || privacyPermissionDesc.isNullOrEmpty()
    }

    /**
     * Returns an empty string unless both purpose and description are non-empty; otherwise joins a
     * localized prefix, the purpose and the description, split by a full-width comma.
     */
    fun getPrivacyPermissionShowDesc(context: Context): String {
        if (isNotConfiguredPermissionDesc()) {
            return ""
        }
        return "${context.getLocalResString(AppResources.string.fat_auth_desc_pre)}$purposeContent\uff0c$privacyPermissionDesc"
    }

}
