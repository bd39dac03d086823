/*
 * Builds the JSON results that APIs hand back to the page, and wraps common failures as calls to a
 * callback's onFail. The String forms serialize the same objects for synchronous answers. The
 * extension forms are renamed with JvmName so that Java sees them apart from the plain functions
 * of the same name.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/*
 * Results go back to the script as JSON objects whose errMsg is "<event>:ok",
 * "<event>:fail[ <message>]" or "<event>:cancel". The callback helpers below pass only the
 * message; the API manager's callback puts "<event>:fail " before it.
 */

fun apiOk(event: String?): JSONObject = JSONObject().put("errMsg", "$event:ok")

fun apiOkString(event: String?): String = apiOk(event).toString()

@JvmName("apiOkStringOf")
fun String.apiOkString(): String = apiOkString(this)

fun apiOkWithErrNumber(event: String?): JSONObject = apiOk(event).put("errno", 0)

/**
 * An empty or null msg gives the bare state: apiFail("request") is {"errMsg":"request:fail"}, and
 * apiFail("request", "timeout") is {"errMsg":"request:fail timeout"}.
 */
fun apiFail(event: String?, msg: String? = null): JSONObject =
    JSONObject().put("errMsg", if (msg.isNullOrEmpty()) "$event:fail" else "$event:fail $msg")

/**
 * Uses the throwable's message, so an exception without a message gives the bare "<event>:fail".
 */
fun apiFail(event: String?, t: Throwable): JSONObject = apiFail(event, t.message)

fun apiFailString(event: String?, msg: String? = null): String = apiFail(event, msg).toString()

@JvmName("apiFailStringOf")
fun String.apiFailString(): String = apiFailString(this)

fun apiCancelString(event: String?): String = JSONObject().put("errMsg", "$event:cancel").toString()

/**
 * Puts msg as errMsg without the event name; for example fail(callback, "cancel") reaches the page
 * as "<event>:fail cancel".
 */
fun fail(callback: ICallback, msg: String) {
    callback.onFail(JSONObject().put("errMsg", msg))
}

@JvmName("failWith")
fun ICallback.fail(msg: String) = fail(this, msg)

fun cancelAsFail(callback: ICallback) = fail(callback, "cancel")

fun authDeny(callback: ICallback, event: String?) {
    callback.onFail(apiFail(event, "auth deny"))
}

fun disableAuthorized(callback: ICallback, event: String?) {
    callback.onFail(apiFail(event, "auth disabled"))
}

/**
 * A null list prints as []; one denied camera permission ends the errMsg with "system permission
 * denied [android.permission.CAMERA]".
 */
fun unauthorized(callback: ICallback, event: String?, permissions: List<String>?) {
    callback.onFail(apiFail(event, "system permission denied ${permissions.orEmpty()}"))
}

fun invalidScope(callback: ICallback, event: String?) {
    callback.onFail(apiFail(event, "invalid scope"))
}

fun ICallback.disabled(event: String?) {
    onFail(apiFail(event, "disabled"))
}

fun illegalDomain(callback: ICallback, url: String?) = fail(callback, "url not in domain list: $url")

fun illegalDomain(callback: ICallback, event: String?, result: DomainCheckResult) {
    // The blacklist and port results have their own messages; every other result reads as not in
    // the domain list.
    val msg = when (result) {
        DomainCheckResult.ILLEGAL_IN_BLACKLIST -> "url in blacklist"
        DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT -> "url port exceeds limit"
        else -> "url not in domain list"
    }
    callback.onFail(apiFail(event, msg))
}

/**
 * msg is the start of errMsg, e.g. "request:fail".
 */
fun unknownHost(callback: ICallback, msg: String) = fail(callback, "$msg unknown host")

fun forceCellularNetworkError(callback: ICallback) = fail(callback, "cellular network unavailable")
