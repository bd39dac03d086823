/*
 * Hosts an applet inside a view of a FragmentActivity and can replace itself in place. A restart
 * or a new start removes the current host view and its lifecycle fragment. It then creates a new
 * ComponentHost through HostRegistry, adds that host's view to the same parent and starts it. The
 * configuration and info are kept as their original strings so a restart can rebuild them. On
 * destroy the host drops its registry entry.
 */
package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.AppPage
import com.syvonix.lib.applet.pageview.PageView
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed

internal class ComponentHost(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    keepPage: Boolean,
    isPreload: Boolean,
    registeredApiNameList: List<String>,
    registeredWebApiNameList: List<String>,
    iFinAppletFilter: List<String>?,
    error: Error?,
    private val originalFinAppConfig: String,
    private val originalFinAppInfo: String,
    val callback: ComponentCallback
) : Host(
    activity, finAppInfo, keepPage, isPreload, registeredApiNameList, registeredWebApiNameList,
    iFinAppletFilter, error
) {

    companion object {
        private const val TAG = "ComponentHost"
    }

    /**
     * The new FinAppInfo and the parsed config are both obtained before anything is removed, so a
     * null info or a parse failure returns with the current host still in place.
     */
    override fun restartApplet(appId: String, pagePath: String, query: String) {
        FLog.d(TAG, "restartApplet pagePath:$pagePath query:$query")
        val finAppInfo = createFinAppInfo(originalFinAppInfo, pagePath, query) ?: return
        val finAppConfig = try {
            gSon.fromJson(originalFinAppConfig, FinAppConfig::class.java)
        } catch (exception: Exception) {
            exception.printStackTrace()
            return
        }
        // The parent is read before removal, since the view has no parent afterwards and the new
        // host is added there.
        val parent = getHostView().parent as ViewGroup
        removeHostView(parent)
        // The environment is set up from the parsed config before the replacement host is created.
        FinAppEnv.setup(finAppConfig, getKeepPage())
        addHostView(
            parent,
            activity,
            finAppInfo,
            getKeepPage(),
            isPreload(),
            getIFinAppletFilter(),
            getError(),
            originalFinAppConfig,
            originalFinAppInfo,
            callback
        )
    }

    /**
     * Each page shares this host's web API manager and the service view held in stateHolder.
     */
    override fun createPage(url: String): PageView = AppPage(activity, this, url, webApisManager, stateHolder.serviceView)

    /**
     * onClosing runs only when the activity itself is finishing or destroyed. A destroy while the
     * activity stays alive, as during a host swap, skips it.
     */
    override fun onDestroy() {
        if (activity.isFinishingOrDestroyed()) {
            onClosing()
        }
        super.onDestroy()
        HostRegistry.removeHost(getAppId())
    }

    /**
     * While the load task is incomplete, a pending launch record is written and a listener for the
     * new info is installed, and the swap runs now only if isLoading is false. For example, an
     * incomplete task with isLoading true defers the swap until the task completes. A completed
     * task swaps at once.
     */
    fun handleNewStart(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        keepPage: Boolean,
        isPreload: Boolean,
        iFinAppletFilter: List<String>?,
        error: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ) {
        FLog.d(TAG, "onNewStart")

        val nextAfterAddToContainer = if (!getAppletLoader().getLoadTask().isCompleted()) {
            if (finAppInfo.pendingRecordAppletLaunch) {
                recordAppletLaunch()
            }
            val listener = getAppletLoader().createListener(finAppInfo)
            setListener(listener)
            !isLoading()
        } else {
            true
        }

        // The parent is looked up when the lambda runs, so a deferred swap uses wherever the host
        // view is attached at that time.
        val nextMethod = {
            val parent = getHostView().parent as ViewGroup
            removeHostView(parent)
            addHostView(
                parent,
                activity,
                finAppInfo,
                keepPage,
                isPreload,
                iFinAppletFilter,
                error,
                originalFinAppConfig,
                originalFinAppInfo,
                callback
            )
        }

        if (nextAfterAddToContainer) {
            nextMethod.invoke()
        } else {
            // Still loading: replace the host once the load task has completed
            getAppletLoader().getLoadTask().doOnCompleted {
                nextMethod.invoke()
            }
        }
    }

    /**
     * HostRegistry.create registers the new host under its appId, then its view is attached to the
     * parent before start is called.
     */
    private fun addHostView(
        parent: ViewGroup,
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        keepPage: Boolean,
        isPreload: Boolean,
        iFinAppletFilter: List<String>?,
        error: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ) {
        val host: Host = HostRegistry.create(
            activity,
            finAppInfo,
            keepPage,
            isPreload,
            iFinAppletFilter,
            error,
            originalFinAppConfig,
            originalFinAppInfo,
            callback
        )

        parent.addView(host.getHostView())
        host.start()
    }

    /**
     * Without a parent argument the view's current parent is used, so the host view must still be
     * attached or the cast fails.
     */
    fun removeHostView(parent: ViewGroup? = null) {
        val fragmentManager = activity.supportFragmentManager
        val tag = "lifecycle_host_fragment_tag"
        // When no fragment has this tag, only the view is removed. The fragment goes (and this host
        // is destroyed) at once, so a host created next makes its own fragment and registry entry.
        val remove = fragmentManager.findFragmentByTag(tag) as? LifecycleFragment
        remove?.let {
            // commitNow applies the removal synchronously, so the fragment is gone before the
            // caller adds a replacement. Allowing state loss lets the removal run after state is
            // saved.
            fragmentManager.beginTransaction()
                .remove(it)
                .commitNowAllowingStateLoss()
        }
        (parent ?: getHostView().parent as ViewGroup).removeView(getHostView())
    }
}
