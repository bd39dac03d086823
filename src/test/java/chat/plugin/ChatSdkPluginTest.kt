/*
 * Drives ChatSdkPlugin through a MethodChannel on a local DartExecutor, as the host's Dart side
 * would, and checks the answer to each call. The plug-in is attached in the constructor, and JUnit
 * builds a new test object per test, so each test starts with a freshly attached plug-in. call()
 * folds the three MethodChannel.Result outcomes into one value that assertEquals can compare.
 */
package chat.plugin

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat plug-in as the host's Flutter side calls it, on the "qiyu" MethodChannel. */
@RunWith(RobolectricTestRunner::class)
class ChatSdkPluginTest {

    private val messenger = DartExecutor()
    private val channel = MethodChannel(messenger, "qiyu")

    init {
        // Attaching puts the plug-in's handler on messenger, so it must happen before any call
        // goes through channel.
        ChatSdkPlugin().onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    }

    /** The answer of a call: its result, or "error:CODE", or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // answer is read as soon as invokeMethod returns, so call() only sees a reply delivered
        // before then; a reply that arrives later leaves null.
        var answer: Any? = null
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error:$errorCode"
            }

            override fun notImplemented() {
                answer = "notImplemented"
            }
        })
        return answer
    }

    @Test
    fun answersTheChatCalls() {
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", call("getPlatformVersion"))
        // Before the init call the plug-in refuses to open a session, so the order of these
        // asserts matters.
        assertEquals("error:SERVICE_UNAVAILABLE", call("openSession"))
        assertEquals(true, call("initQiyu", mapOf("appKey" to "chat-key")))
        assertEquals(true, call("openSession"))
        assertEquals(true, (call("setUserInfo", mapOf("userId" to "u1")) as Map<*, *>)["success"])
        assertEquals(true, (call("logout") as Map<*, *>)["success"])
        assertEquals("notImplemented", call("unknown"))
    }

    @Test
    fun refusesCallsWithoutTheirKeyArgument() {
        // An empty appKey is refused: the call fails with INVALID_ARGUMENT instead of answering
        // true.
        assertEquals("error:INVALID_ARGUMENT", call("initQiyu", mapOf("appKey" to "")))
        // setUserInfo without a userId still replies through success, but its result map carries
        // errorCode 701.
        assertEquals(701, (call("setUserInfo", mapOf("authToken" to "t")) as Map<*, *>)["errorCode"])
    }
}
