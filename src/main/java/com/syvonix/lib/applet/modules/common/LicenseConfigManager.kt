/*
 * Keeps the last licence configuration that could be decoded. check() sends the store config as
 * JSON together with the device id. A good answer replaces the kept object, while a failed or
 * undecodable one leaves any earlier object in place. The query methods only read that object, so
 * each of them is false until a first check succeeds.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.store.api.ApiClientHolder
import com.syvonix.lib.applet.utils.FinClipSDKCoreUtil
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fetches the store's licence configuration. The server sends it encrypted; the SDK core decodes
 * it. Until a configuration has been read, the API url counts as not valid.
 */
class LicenseConfigManager(
    private val application: Application,
    private val finStoreConfig: FinStoreConfig
) {
    interface OnCheckFinishedListener {
        fun onFinished(isHttpsRequired: Boolean, isRequestFailed: Boolean)
    }

    /**
     * This is written in the response callback and read by the query methods, which may run on a
     * different thread.
     */
    @Volatile
    private var licenseConfig: JSONObject? = null

    @JvmOverloads
    fun check(listener: OnCheckFinishedListener? = null) {
        val isHttpsRequired = finStoreConfig.apiServer.startsWith("https://", true)
        ApiClientHolder.getAppStoreApi()
            .getLicenseConfig(gSon.toJson(finStoreConfig), DeviceManager(application).getDeviceId())
            .enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {
                override fun onResponse(
                    call: Call<ApiResponse<LicenseConfigCipherText>>,
                    response: Response<ApiResponse<LicenseConfigCipherText>>
                ) {
                    // This is null unless the status is 2xx and the body reports ok and carries
                    // cipher text.
                    val cipherText = response.body()?.takeIf { response.isSuccessful && it.isOk() }?.data?.cipherText
                    val config = cipherText?.let {
                        // A decode failure, or a text that is not a JSON object, gives null, which
                        // is then reported as a failed request.
                        try {
                            JSONObject(FinClipSDKCoreUtil.getFinClipSDKCore().decodeContentBySM(it))
                        } catch (e: Exception) {
                            null
                        }
                    }
                    if (config != null) {
                        licenseConfig = config
                    }
                    listener?.onFinished(isHttpsRequired, config == null)
                }

                override fun onFailure(call: Call<ApiResponse<LicenseConfigCipherText>>, t: Throwable) {
                    listener?.onFinished(isHttpsRequired, true)
                }
            })
    }

    fun isLicenseConfigured(): Boolean = licenseConfig != null

    /**
     * A key missing from the configuration also reads false.
     */
    fun isApiUrlValid(): Boolean = licenseConfig?.optBoolean("apiUrlValid") ?: false

    fun isAndroidDeviceEnabled(): Boolean = licenseConfig?.optBoolean("androidDeviceEnable") ?: false

    fun isDeviceAllowed(): Boolean = licenseConfig?.optBoolean("deviceAllowed") ?: false
}
