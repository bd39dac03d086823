/*
 * Checks the scope and subscription APIs through the applet's service bridge: authorize with its
 * dialog and stored choices, getSetting, openSetting with its settings screens,
 * requestSubscribeMessage, and host extensions through ScopeDialogCustomHandler and ScopeApi. call
 * invokes a handler under a fresh callback id and returns a function that later pulls the matching
 * invokeCallbackHandler script from RecordingWebView. A test can thus click a dialog between
 * asking and reading the answer. Dialogs and started activities are driven through Robolectric
 * shadows, and child activity results are fed back with receiveResult. A second request that opens
 * no new dialog shows that a choice was kept.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ScopeApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletNoticeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletSubscribeMessageDialog
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Scopes and settings through the bridge: authorize, getSetting, openSetting, subscribe messages. */
@RunWith(RobolectricTestRunner::class)
class AppletScopeTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Each call takes the next id, 1001 upward, so every answer's script prefix is distinct within
     * a test.
     */
    private var callbackId = 1000

    /** Calls an API as the service script would; the returned function waits for its answer. */
    private fun call(event: String, params: String = "{}"): () -> JSONObject {
        val id = ++callbackId
        runtime.bridge.invokeHandler(event, params, id)
        // Lets the handler run, and show any dialog, before the caller clicks it.
        runtime.idle()
        return {
            val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
            var answer: String? = null
            // Polls until a script with this id's prefix is recorded; for
            // ServiceJSBridge.invokeCallbackHandler(1001,{"errMsg":"authorize:ok"}) the parse
            // yields the object between the prefix and the last ")".
            runtime.waitUntil { answer = RecordingWebView.scripts.firstOrNull { it.contains(prefix) }; answer != null }
            JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
        }
    }

    private fun scopeDialog(): AlertDialog {
        // The dialog appears only after queued work, so it is polled until showing.
        runtime.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun launchWithCamera() {
        // The platform camera permission is granted before launch, so the test exercises only the
        // applet's scope.camera decision.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        runtime.launch()
    }

    @Test
    fun authorizesAScopeTheUserAllows() {
        launchWithCamera()
        val answer = call("authorize", """{"scope":"scope.camera"}""")
        scopeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("authorize:ok", answer().getString("errMsg"))
        // getSetting reads back the allow stored by the positive button.
        assertEquals(true, runtime.invoke("getSetting").getJSONObject("authSetting").getBoolean("scope.camera"))
    }

    @Test
    fun refusesAScopeTheUserDenies() {
        launchWithCamera()
        val answer = call("authorize", """{"scope":"scope.camera"}""")
        val dialog = scopeDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("authorize:fail auth deny", answer().getString("errMsg"))
        // The stored refusal answers the next request without asking again.
        assertEquals("authorize:fail auth deny", call("authorize", """{"scope":"scope.camera"}""")().getString("errMsg"))
        // The latest dialog is still the first one, proving the second request showed none.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun answersWithoutADialogWhereTheRulesDecide() {
        launchWithCamera()
        val config = FinAppClient.finAppConfig!!
        // An unknown scope fails as invalid before any dialog.
        assertEquals("authorize:fail invalid scope", call("authorize", """{"scope":"scope.none"}""")().getString("errMsg"))
        config.authDescStrategy = 2 // scopes the applet does not describe are refused
        assertEquals("authorize:fail auth deny", call("authorize", """{"scope":"scope.record"}""")().getString("errMsg"))
        // Resets the strategy; auto-authorize then grants scope.camera with no dialog, which is
        // why no alert dialog exists in this test.
        config.authDescStrategy = 0
        config.isAppletAutoAuthorize = true
        assertEquals("authorize:ok", call("authorize", """{"scope":"scope.camera"}""")().getString("errMsg"))
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(true, runtime.invoke("getSetting").getJSONObject("authSetting").getBoolean("scope.camera"))
    }

    /** A host's scope dialog handler: its own view and no buttons; the host answers. */
    class HostDialogHandler : ScopeDialogCustomHandler() {
        /**
         * Keeps the instance the framework built from the class name, so the test can call allow()
         * on it.
         */
        init { created = this }
        /**
         * With buttons hidden, the dialog is answered only by the handler's allow().
         */
        override fun isHideButton(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean) = true
        override fun onCustomView(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean): View =
            TextView(context).apply { text = scope.scope }
        companion object { var created: HostDialogHandler? = null }
    }

    @Test
    fun letsTheHostsHandlerShapeAndAnswerTheDialog() {
        // Only the class name is configured; the framework creates the handler itself.
        FinAppClient.finAppConfig!!.scopeDialogCustomHandlerClass = HostDialogHandler::class.java.name
        launchWithCamera()
        val answer = call("authorize", """{"scope":"scope.camera"}""")
        val dialog = scopeDialog()
        // The dialog's view is the handler's custom view, whose text is the requested scope.
        assertEquals("scope.camera", (shadowOf(dialog).view as TextView).text)
        HostDialogHandler.created!!.allow()
        assertEquals("authorize:ok", answer().getString("errMsg"))
        // allow() both answers the request and closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun opensTheSettingsAndAnswersTheirChanges() {
        runtime.launch()
        // Stores ALLOW for scope.camera under "demo" beforehand, so the settings screen shows
        // exactly one switch, on.
        AppletScopeManager(runtime.activity, "demo").updateAppletScope(AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW))
        val answer = call("openSetting")
        // openSetting starts the settings screen for a result; the test builds that activity from
        // the started intent.
        val started = shadowOf(runtime.activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, started.intent).setup().get()
        val switch = findAll(settings.window.decorView).filterIsInstance<Switch>().single()
        assertEquals(true, switch.isChecked)
        // Turns the switch off, which the returned authSetting must show as false.
        switch.performClick()
        settings.finish()
        // Hands the settings screen's result back to the applet's activity; openSetting answers
        // only after this.
        shadowOf(runtime.activity).receiveResult(started.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        val result = answer()
        assertEquals("openSetting:ok", result.getString("errMsg"))
        assertEquals(false, result.getJSONObject("authSetting").getBoolean("scope.camera"))
        assertEquals(false, runtime.invoke("getSetting").getJSONObject("authSetting").getBoolean("scope.camera"))
    }

    /** The user of the launched sample subscribes, always allowing, to its template t1 of two channels. */
    private fun subscribeToT1(): Dialog {
        // A template with two channels, written before launch; its channel names later appear as
        // the settings row's detail.
        File(runtime.dataDir, "applets/demo/templates.json").writeText(
            """[{"messageTemplateId":"t1","title":"Order shipped","subscribeType":1,
               "channels":[{"channelCode":"sms","channelName":"SMS"},{"channelCode":"app","channelName":"App"}]}]"""
        )
        // A userId is needed; without one the request fails with 10000, as
        // refusesBadSubscribeRequests shows.
        FinAppClient.finAppConfig!!.userId = "user1"
        runtime.launch()
        val answer = call("requestSubscribeMessage", """{"tmplIds":["t1"]}""")
        runtime.waitUntil { ShadowDialog.getLatestDialog() is AppletSubscribeMessageDialog }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.finCheckBox).isChecked = true // always allow
        dialog.findViewById<Button>(R.id.finBtnAllow).performClick()
        // The answer maps each requested template id to the choice, here accept.
        assertEquals("accept", answer().getString("t1"))
        return dialog
    }

    @Test
    fun subscribesToMessagesAndKeepsTheChoice() {
        val dialog = subscribeToT1()
        assertFalse(dialog.isShowing)
        // The kept choice answers the next request without the dialog, and shows in the settings.
        assertEquals("accept", call("requestSubscribeMessage", """{"tmplIds":["t1"]}""")().getString("t1"))
        // The same dialog is still the latest, so the kept choice answered without showing a new
        // one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // withSubscriptions true adds subscriptionsSetting, whose itemSettings map template ids to
        // choices.
        val settings = call("getSetting", """{"withSubscriptions":true}""")().getJSONObject("subscriptionsSetting")
        assertEquals("accept", settings.getJSONObject("itemSettings").getString("t1"))
    }

    @Test
    fun refusesBadSubscribeRequests() {
        runtime.launch()
        fun errCode(params: String) = call("requestSubscribeMessage", params)().getInt("errCode")
        assertEquals(10000, errCode("""{"tmplIds":["t1"]}""")) // no user
        FinAppClient.finAppConfig!!.userId = "user1"
        // tmplIds as a plain string instead of an array fails with 10001, and four ids fail with
        // 20003.
        assertEquals(10001, errCode("""{"tmplIds":"t1"}"""))
        assertEquals(20003, errCode("""{"tmplIds":["a","b","c","d"]}"""))
        assertEquals(20001, errCode("""{"tmplIds":["unknown"]}""")) // the store has no such template
    }

    @Test
    fun listsTheSubscribedNoticesInTheSettingsAndUpdatesARowFromItsNoticeScreen() {
        subscribeToT1()
        call("openSetting")
        val started = shadowOf(runtime.activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, started.intent).setup().get()
        // Searched again on each call, so every read sees the current view tree after results
        // update the row.
        fun detail() = findAll(settings.window.decorView).firstOrNull { it.id == R.id.detailTv } as TextView?
        runtime.waitUntil { detail() != null }
        // Channel names are joined with a comma in order, SMS then App.
        assertEquals("SMS,App", detail()!!.text.toString())
        (detail()!!.parent as View).performClick()
        // Clicking the row starts the notice screen for a result, recorded on the settings
        // activity.
        val opened = shadowOf(settings).nextStartedActivityForResult
        val notices = Robolectric.buildActivity(AppletNoticeManageActivity::class.java, opened.intent).setup().get()
        findAll(notices.window.decorView).filterIsInstance<Switch>().first().performClick() // SMS off
        notices.finish()
        // Feeding the notice screen's result back updates the row to the remaining channel, App.
        shadowOf(settings).receiveResult(opened.intent, shadowOf(notices).resultCode, shadowOf(notices).resultIntent)
        assertEquals("App", detail()!!.text.toString())
    }

    /** A host API built on ScopeApi: asks with its own view. */
    class HostScopeApi(context: Context) : ScopeApi(context) {
        override fun apis() = arrayOf("hostScope")
        /**
         * checkScope shows an AppletScopeCustomDialog holding the given view; the test answers it
         * through dismiss.
         */
        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            checkScope(TextView(context))
            callback.onSuccess(null)
        }
    }

    @Test
    fun aHostApiOnScopeApiAsksForAndKeepsTheScopeOfTheAppletInFront() {
        val api = HostScopeApi(RuntimeEnvironment.getApplication())
        // Registered straight into the extension API map and removed in finally, so later tests
        // never see hostScope.
        FinAppClient.extensionApiManager.registeredApis["hostScope"] = api
        try {
            runtime.launch()
            runtime.invoke("hostScope")
            // The cast fails if the latest dialog is of another type.
            assertTrue((ShadowDialog.getLatestDialog() as AppletScopeCustomDialog).isShowing)
            // Dismissing with an ALLOW list stores it for the applet in front, as getSetting then
            // shows.
            api.dismiss(listOf(AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW)))
            assertEquals(true, runtime.invoke("getSetting").getJSONObject("authSetting").getBoolean("scope.camera"))
        } finally {
            FinAppClient.extensionApiManager.registeredApis.remove("hostScope")
        }
    }

    /**
     * Collects the view and all descendants depth-first, each parent before its children.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())
}
