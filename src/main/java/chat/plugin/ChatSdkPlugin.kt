/*
 * Bridges a Flutter method channel named "qiyu" to the Unicorn customer-service SDK. Each call
 * arrives in onMethodCall, which reads named arguments, calls the matching Unicorn API and answers
 * on the same Result. onAttachedToEngine must run first, because it sets the channel, the
 * application context and the image-picker handler that initQiyu passes to Unicorn.init.
 * onDetachedFromEngine unhooks the channel and drops that handler. initQiyu and openSession report
 * failure through result.error, while setUserInfo and logout report it as a map with success false
 * and an errorCode.
 */
package chat.plugin

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.annotation.NonNull
import callbacks.ResultCallback
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import com.qiyukf.unicorn.api.YSFUserInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugins.imagepicker.l_2
import session.LogoutCallback

/** ChatSdkPlugin */
class ChatSdkPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  lateinit var channel : MethodChannel
  lateinit var context: Context
  /**
   * Set on attach and cleared on detach; initQiyu needs it non-null, so initialisation only works
   * between those two callbacks.
   */
  var imagePickerHandler: l_2? = null

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "qiyu")
    channel.setMethodCallHandler(this)
    // The application context is kept because Unicorn.init needs it cast to Application and
    // openServiceActivity needs a context outside any Activity.
    context = flutterPluginBinding.applicationContext
    imagePickerHandler = l_2(context)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    imagePickerHandler = null
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "initQiyu" -> {
        try {
          val appKey = call.argument<String>("appKey")
          // An absent or empty appKey is rejected before any SDK call, so Unicorn.init never runs
          // without a key.
          if (appKey.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "appKey is required", null)
            return
          }
          
          // The options only carry a freshly constructed notification config; every other
          // YSFOptions field keeps its default.
          val options = YSFOptions().apply {
            statusBarNotificationConfig = StatusBarNotificationConfig()
          }
          
          // 使用 Unicorn.init 方法
          Unicorn.init(context.applicationContext as Application, appKey, options, imagePickerHandler!!)
          
          result.success(true)
        } catch (e: Exception) {
          result.error("INIT_ERROR", e.message, null)
        }
      }
      "setUserInfo" -> {
        try {
          val userId = call.argument<String>("userId")
          // A missing or empty userId is answered as a successful reply holding a map with
          // errorCode 701, not as a channel error.
          if (userId.isNullOrEmpty()) {
            result.success(mapOf(
                "success" to false,
                "errorCode" to 701
            ))
            return
          }
          
          val userInfo = YSFUserInfo().apply {
            this.userId = userId
            // The optional fields are assigned only when the caller supplied them, so absent ones
            // keep the YSFUserInfo defaults.
            call.argument<String>("authToken")?.let { authToken = it }
            call.argument<String>("data")?.let { data = it }
          }
          
          // 使用 Unicorn.setUserInfo 方法
          Unicorn.setUserInfo(userInfo, ResultCallback(15, result))
        } catch (e: Exception) {
          // result is answered here only when building the user info or the call throws; otherwise
          // it has already been handed to ResultCallback together with 15.
          result.success(mapOf(
              "success" to false,
              "errorCode" to -1
          ))
        }
      }
      "logout" -> {
        try {
          // 使用 Unicorn.logout 方法
          Unicorn.logout(LogoutCallback(result))
        } catch (e: Exception) {
          // As with setUserInfo, the map with errorCode -1 is sent only when Unicorn.logout
          // throws; otherwise LogoutCallback holds the result.
          result.success(mapOf(
              "success" to false,
              "errorCode" to -1
          ))
        }
      }
      "openSession" -> {
        try {
          // When the service is unavailable no activity opens and the caller gets
          // SERVICE_UNAVAILABLE instead of true.
          if (Unicorn.isServiceAvailable()) {
            // Each of the three arguments falls back to its own fixed default when the caller
            // leaves it out.
            val title = call.argument<String>("title") ?: "七鱼客服"
            val urlString = call.argument<String>("urlString") ?: "https://qiyukf.com/"
            val sourceTitle = call.argument<String>("sourceTitle") ?: "来源页面"
            
            // 使用 Unicorn.openServiceActivity 方法
            Unicorn.openServiceActivity(
                context,
                title,
                ConsultSource(urlString, sourceTitle, "custom information string")
            )
            
            result.success(true)
          } else {
            result.error("SERVICE_UNAVAILABLE", "七鱼客服服务不可用", null)
          }
        } catch (e: Exception) {
          result.error("OPEN_SESSION_ERROR", e.message, null)
        }
      }
      else -> result.notImplemented()
    }
  }
}
