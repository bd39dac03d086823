/*
 * Exposes one host-callable action, sendSms, which opens the device's messaging app with the
 * recipient and body filled in rather than sending the message itself. invoke routes the event
 * name to sendSms. sendSms reports success once the activity launch returns and failure if
 * launching throws.
 */
package com.syvonix.lib.applet.api.sms

import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOkWithErrNumber
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class SmsApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf("sendSms")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "sendSms" -> sendSms(param, callback)
        }
    }

    private fun sendSms(param: JSONObject, callback: ICallback) {
        // optString yields an empty string when the key is absent, so a missing number still
        // builds a bare smsto: URI.
        val phoneNumber = param.optString("phoneNumber")
        val content = param.optString("content")

        val smsToUri = Uri.parse("smsto:" + phoneNumber)

        // 创建intent 使用ACTION_SENDTO，这里单词不能拼错
        val intent = Intent(Intent.ACTION_SENDTO, smsToUri)
        // 写入短信内容
        intent.putExtra("sms_body", content)
        try {
            host.activity.startActivity(intent)
            // Success only means the compose screen was launched, not that a message was sent.
            callback.onSuccess(apiOkWithErrNumber("sendSms"))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail(apiFail("sendSms", "not support send sms"))
        }
    }
}
