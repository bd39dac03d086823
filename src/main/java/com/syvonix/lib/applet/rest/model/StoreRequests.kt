package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.utils.SignUtils
import java.util.UUID

// Request and answer bodies of the store API (store/api/AppStoreApi.kt).

/** An extra key/value the store uses to pick an applet version (user, gray rules...). */
data class AppletInfoReqExt(val key: String, val value: String)

data class GetAppletVersionListReq(val appId: String, val userExt: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(sdkSecret, encryptionType, arrayOf("appId=$appId", "timestamp=$timestamp", "uuid=$uuid"))
    }
}

data class GetUserManageAppletListReq(val appId: String, val userExt: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(sdkSecret, encryptionType, arrayOf("appId=$appId", "timestamp=$timestamp", "uuid=$uuid"))
    }
}

/** Asks for an applet's current info (by appId, or codeId for trial versions). */
data class AppletInfoReq(
    val appId: String,
    val codeId: String? = null,
    val type: String? = null,
    val sequence: Int? = null,
    val userExt: List<AppletInfoReqExt>? = null
)

/** Asks for one given version (sequence) of an applet. */
data class AppletInfoVersionReq(val appId: String, val sequence: Int, val userExt: List<AppletInfoReqExt>? = null)

data class GrayAppletVersionReq(val appId: String, val userExt: List<AppletInfoReqExt>)

data class GrayAppletVersionBatchReq(val appList: List<GrayAppletVersionReq>)

data class GrayAppletVersionBatchResp(val appList: List<FinStoreApp>?)

/** A host-given value the store's gray release rules match on. */
data class GrayAppletVersionConfig(val key: String, val value: Any)

data class DomainCrtReq(val appId: String, val domains: List<String>)

/** A store answer sent encrypted; the plain T is decrypted from encryptInfo. */
data class EncryptInfo<T>(val encryptInfo: String?)

/** The store's licence configuration, encrypted. */
data class LicenseConfigCipherText(val cipherText: String?)

data class PrivacyDoc(val htmlStr: String?, val customDocName: String?, val customDocUrl: String?, val updateTime: Long?)

/** How an applet describes the permissions it asks for. */
data class PrivacySetting(val appId: String, val permissionList: List<PrivacyPermission>?) {

    /** The shown description of the permission with this id, or null when not described. */
    fun getPrivacyPermissionShowDesc(context: android.content.Context, permissionId: String?): String? =
        permissionList?.firstOrNull { it.permissionId == permissionId }?.getPrivacyPermissionShowDesc(context)
}

/** Report settings from the server: reportInterval in seconds, reportMsgSizeThreshold in KB. */
data class ReportConfig(
    val reportable: Boolean?,
    val reportCountThreshold: Int?,
    val reportInterval: Int?,
    val reportMsgSizeThreshold: Int?,
    val reportMsgTypes: Set<String>?
)

data class PrivateReportExp(val clientId: String)

/** A signed batch of APM events. */
data class PrivateReportReq(val data: PrivateReportRecord, val exp: PrivateReportExp) : BaseReq() {

    override fun generateSign(secret: String, cryptType: String) {
        sign = SignUtils.sign(secret, cryptType, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    }

    /** Signs again with a new timestamp and uuid, for a retry. */
    fun resetData(secret: String, cryptType: String) {
        timestamp = System.currentTimeMillis()
        uuid = UUID.randomUUID().toString()
        generateSign(secret, cryptType)
    }
}
