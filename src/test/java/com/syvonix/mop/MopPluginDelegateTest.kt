/*
 * Registers an IApi under delegateTestPick with the plug-in service's API manager and gives
 * MopPluginDelegate an Event for that name. It then checks which activity results reach that API.
 */
package com.syvonix.mop

import android.content.Intent
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.interfaces.Event
import com.syvonix.mop.service.MopPluginService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

class MopPluginDelegateTest {

    @Test
    fun forwardsItsTwoRequestCodesToTheEventsApi() {
        val got = mutableListOf<Any?>()
        MopPluginService.getInstance().apisManager.registerApi(object : IApi {
            override fun apis() = arrayOf("delegateTestPick")
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
                got.add(listOf(requestCode, resultCode, callback))
            }
        })
        // The proxy answers equals by identity and hashCode with 0, so the list comparison below
        // can match it; other methods return null.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICallback::class.java)) { p, m, a ->
            if (m.name == "equals") p === a[0] else if (m.name == "hashCode") 0 else null
        } as ICallback
        val delegate = MopPluginDelegate().apply { event = Event("delegateTestPick", JSONObject(), callback) }
        // Each of the three codes makes onActivityResult return true, but only 16777216 and
        // 16777217 reach the API, each with the event's callback.
        listOf(16777216, 16777217, 42).forEach { assertTrue(delegate.onActivityResult(it, -1, null)) }
        assertEquals(listOf(listOf(16777216, -1, callback), listOf(16777217, -1, callback)), got)
    }
}
