/*
 * Checks that sendSms answers ok with errno 0 and starts an activity to compose the message,
 * rather than sending it itself.
 */
package com.syvonix.lib.applet.api.sms

import android.content.Intent
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Test
    fun opensTheMessagingAppWithTheNumberAndText() {
        runtime.launch()
        val result = runtime.invoke("sendSms", """{"phoneNumber":"10086","content":"hi"}""")
        assertEquals("sendSms:ok", result.getString("errMsg"))
        assertEquals(0, result.getInt("errno"))
        // The shadow hands back the intents the activity started, one per call, in start order.
        val intent = shadowOf(runtime.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The number goes into an smsto URI and the text into the sms_body extra, which messaging
        // apps read.
        assertEquals("smsto:10086", intent.dataString)
        assertEquals("hi", intent.getStringExtra("sms_body"))
    }
}
