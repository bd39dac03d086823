/*
 * When the app config selects the forbidding strategy, marks each requested scope that has no
 * description as disallowed, and ends the chain as a denial if none remain; otherwise it forwards
 * the param. Descriptions come from the applet's app JSON "permission" object or, for online
 * applets, the privacy setting stored for the appId. Statuses are written into the request's own
 * scope beans, so later nodes see them.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.Application
import android.content.Context

import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.rest.model.PrivacySetting

import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty

/**
 *  Desc: 检验权限策略  拦截策略下 没有描述(desc)的接口权限禁止申请 全部都没有描述时直接拒绝
 *
 */
class ScopeAuthStrategyChainNode :
    AbsScopeChainNode() {

    companion object {

        private const val TAG = "ScopeAuthStrategyChainNode"

        /**
         * 是否是拦截策略
         */
        fun isForbiddenStrategy(strategy: Int): Boolean {
            // Only the value 2 selects the forbidding strategy; any other value makes process skip
            // straight to the next node.
            return strategy == 2
        }

        /**
         * 根据privacySetting或者App的Json 返回可以正常显示的Scope
         */
        fun getNotForbiddenScope(
            context: Context,
            scopeRequest: ScopeRequest,
            privacySetting: PrivacySetting?,
            appJson: String?
        ): ArrayList<AppletScopeBean> {
            val requestScopeList = scopeRequest.requestScopeList
            //在线版 或者 离线版 离线版没有privacySetting参数 都需要判断desc
            val permissionJsonObject =
                appJson?.let { JSONObject(it).optJSONObject("permission") }

            //如果privacySetting为空 且 permissionJsonObject为空 说明没有接口说明
            if (privacySetting == null && permissionJsonObject.isNullOrEmpty()) {
                //没有接口说明全部申请失败
                requestScopeList.forEach {
                    it.status = AppletScopeBean.Status.DISALLOW
                }
                return arrayListOf()
            }

            //申请的权限是否存在desc字段 改变Scope Bean的状态
            requestScopeList.forEach {
                val id = AppletScopeBean.scopeToPermissionId(it.scope)
                // For example, scope "x" with app JSON {"permission":{"x":{"desc":"why"}}} passes
                // even if the privacy setting gives no description for it.
                val privacySettingDes =
                    permissionJsonObject?.optJSONObject(it.scope)?.optString("desc")
                val showDec = privacySettingDes?.isNotEmpty() == true ||//如果描述非空 则允许申请
                        privacySetting?.getPrivacyPermissionShowDesc(context, id)
                            ?.isNotEmpty() == true

                // A scope with a description keeps its earlier status; it is not promoted to
                // allowed here.
                if (!showDec) {
                    it.status = AppletScopeBean.Status.DISALLOW
                }
            }
            val notForbidden = arrayListOf<AppletScopeBean>()
            // Scopes that were already DISALLOW before this call are excluded as well.
            requestScopeList.forEach {
                if (it.status != AppletScopeBean.Status.DISALLOW) {
                    notForbidden.add(it)
                }
            }

            return notForbidden
        }
    }

    private fun disAllowAll(param: ScopeRequestChainParam) {
        val result = ScopeRequestChainResult()
        result.allow = false
        param.chainCallback?.onRequestDone(result)
    }

    override fun process(param: ScopeRequestChainParam) {
        val strategy = param.finAppConfig.authDescStrategy
        if (!isForbiddenStrategy(strategy)) {
            nextNode?.process(param)
            return
        }

        //离线小程序不需要 读取PrivacySetting
        val privacySetting = if (param.finAppInfo.isOfflineApplet) {
            null
        } else {
            val finOuterDatabase =
                StoreManager.init(param.activity.applicationContext as Application)
            finOuterDatabase.privacySettingStore.getById(param.finAppInfo.appId)
        }

        val notForbidden = getNotForbiddenScope(
            param.activity,
            param.scopeRequest,
            privacySetting,
            param.finAppInfo.appJson
        )
        // One describable scope is enough to continue, and the full list goes on, including the
        // beans marked DISALLOW.
        if (notForbidden.isEmpty()) {
            disAllowAll(param)
        } else {
            nextNode?.process(param)
        }
    }
}
