/*
 * Removes from the request each scope whose answer is already in the local scope cache, folding
 * those cached answers into param.allow. If nothing is left, it ends the chain with that flag;
 * otherwise it rewrites the request's list in place and forwards. Which scopes must be asked again
 * comes from the scope manager, based on the stored privacy setting.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.Application

import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

import util.CollectionUtils

/**
 *  Desc: 权限过滤，已经弹框过的，永久允许的 放宽限制的，都要处理
 *
 */
class ScopeFilterChainNode :
    AbsScopeChainNode() {

    companion object {

        private const val TAG = "ScopeFilterChainNode"

        private fun getPrivacyRequestScopeStatus(param: ScopeRequestChainParam): PrivacyRequestScopeStatus {
            val finOuterDatabase =
                StoreManager.init(param.activity.applicationContext as Application)
            val createTime = finOuterDatabase.privacySettingStore.getById(param.finAppInfo.appId)
            return param.scopeManager.getPrivacyRequestScopeStatus(param.scopeRequest, createTime)
        }
    }

    override fun process(param: ScopeRequestChainParam) {

        //获取只申请一次和每次都申请的权限名
        val (onceRejectScopeNames, alwaysScopeNames) = getPrivacyRequestScopeStatus(param)

        //alwaysRequest 且没有只申请一次的权限 直接交给下一个节点
        if (param.scopeRequest.alwaysRequest && onceRejectScopeNames.isEmpty()) {
            nextNode?.process(param)
            return
        }

        //本地缓存的scope数据
        val scopeList = param.scopeManager.getAppletScopeList(false)

        // Works on a copy, so removals during iteration leave the request untouched until the end.
        val filterScopeList = CollectionUtils.toArrayList(param.scopeRequest.requestScopeList)
        val iterator = filterScopeList.listIterator()

        //合并后的定位权限状态
        val combineLocationScope = AppletScopeBean.getCombineLocationScopeStatus(scopeList)

        while (iterator.hasNext()) {
            val requestScope = iterator.next()
            //已经申请过的
            val cacheBean = scopeList.find { requestScope.scope == it.scope }

            if (cacheBean != null) {
                // A cached location scope becomes allowed when the combined location state is at
                // least allow-when-using; this changes only the cached bean, with no
                // updateAppletScope call.
                if (cacheBean.isLocationScope && combineLocationScope.isAtLeastAllowWhenUsing) {
                    if (!cacheBean.isAllow) {
                        cacheBean.status = AppletScopeBean.Status.ALLOW
                    }
                }
                if (alwaysScopeNames.contains(requestScope.scope)) {
                    continue
                }

                if (onceRejectScopeNames.contains(requestScope.scope)) {
                    // ANDed, so one cached denial makes the whole result false: cached [A allow, B
                    // deny] removes both and leaves allow false.
                    param.allow = param.allow && cacheBean.isAllow
                    iterator.remove()
                    continue
                }

                // Scopes in defaultAlwaysRequestScopeNames stay in the list to be asked again.
                if (!ScopeRequest.defaultAlwaysRequestScopeNames.contains(requestScope.scope)) {
                    param.allow = param.allow && cacheBean.isAllow
                    iterator.remove()
                }
            } else {
                //本地没数据 但是 放宽了定位权限
                if (requestScope.isLocationScope && combineLocationScope.isAtLeastAllowWhenUsing
                ) {
                    // An uncached location scope is dropped without changing allow when the
                    // combined location state is already relaxed.
                    if (!alwaysScopeNames.contains(requestScope.scope)) {
                        iterator.remove()
                    }
                }
            }
        }
        //全部过滤成功了
        if (filterScopeList.isEmpty()) {
            val result = ScopeRequestChainResult()
            result.allow = param.allow
            param.chainCallback?.onRequestDone(result)
        } else {
            //替换原始数据
            param.scopeRequest.requestScopeList.clear()
            param.scopeRequest.requestScopeList.addAll(filterScopeList)

            nextNode?.process(param)
        }
    }
}
