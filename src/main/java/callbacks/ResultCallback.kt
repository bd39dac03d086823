package callbacks

import com.qiyukf.nimlib.sdk.RequestCallback
import io.flutter.plugin.common.MethodChannel

/**
 * Answers a chat SDK request on the channel: {success: true}, or {success: false, errorCode} with
 * the SDK's code, -1 for an exception.
 */
open class ResultCallback(val kind: Int, val result: MethodChannel.Result) : RequestCallback<Void?> {
    override fun onSuccess(param: Void?) {
        result.success(mapOf("success" to true))
    }

    override fun onFailed(code: Int) {
        result.success(mapOf("success" to false, "errorCode" to code))
    }

    override fun onException(exception: Throwable?) {
        result.success(mapOf("success" to false, "errorCode" to -1))
    }
}
