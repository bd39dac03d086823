/*
 * Collapses concurrent requests that share a key, so only the first one triggers the network call
 * and its outcome is then passed to every waiter. The map from key to pending list is guarded by
 * this object's monitor, while callbacks, the request lambda and sleeps run outside it. Success
 * clears the key, while failure hands on to the next waiter instead.
 */
package com.syvonix.lib.applet.network.request

import com.syvonix.lib.applet.modules.log.FLog

object RequestDeduplicator {
    private val finRequestCache by lazy { hashMapOf<String, MutableList<FinRequest<*>>>() }

    fun requestWithoutDuplicate(finRequest: FinRequest<*>, request: () -> Unit) {
        val isFirstRequest: Boolean
        synchronized(this) {
            var finRequests = finRequestCache[finRequest.key]
            if (finRequests == null) {
                finRequests = mutableListOf()
                finRequestCache[finRequest.key] = finRequests
            }
            // A new list and an empty list both mean no call is in flight for this key, so a
            // second caller with the same key only queues.
            isFirstRequest = finRequests.isEmpty()
            finRequests.add(finRequest)
            FLog.d("FinRequestManager", "requestWithoutDuplicate key:${finRequest.key}, isFirstRequest:$isFirstRequest, requests:$finRequests")
        }
        if (isFirstRequest) {
            request()
        }
    }

    fun <T> onRequestWithoutDuplicateSuccess(finRequest: FinRequest<T>, result: T, interval: Long = 0) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequest:$finRequest")
        val finRequests: MutableList<FinRequest<*>>?
        synchronized(this) {
            finRequests = finRequestCache[finRequest.key]
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequests:$finRequests")
            // The whole list is detached from the map here, so a caller arriving during the
            // fan-out below starts a fresh list and its own call.
            finRequests?.takeIf { it.isNotEmpty() }?.remove(finRequest)
            finRequestCache.remove(finRequest.key)
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequestCache:$finRequestCache")
        }
        finRequest.callback?.onSuccess(result)
        finRequests?.let {
            it.forEach {
                @Suppress("UNCHECKED_CAST")
                (it as FinRequest<T>).callback?.onSuccess(result)
                // With interval 100 and three waiters, each callback is followed by a sleep on the
                // calling thread, which stays blocked for roughly 300 ms.
                if (interval > 0) {
                    try {
                        Thread.sleep(interval)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            it.clear()
        }
    }

    fun <T> onRequestWithoutDuplicateFailure(
        errorCode: Int,
        error: String?,
        finRequest: FinRequest<T>,
        nextRequest: ((FinRequest<T>) -> Unit)? = null
    ) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequest:$finRequest")
        val finRequests: MutableList<FinRequest<*>>?
        val nextFinRequest: FinRequest<*>?
        synchronized(this) {
            finRequests = finRequestCache[finRequest.key]
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequests:$finRequests")
            finRequests?.takeIf { it.isNotEmpty() }?.remove(finRequest)
            // The key stays mapped while waiters remain, so new requests keep queuing behind the
            // next attempt.
            if (finRequests != null && finRequests.isNotEmpty()) {
                nextFinRequest = finRequests[0]
                FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure nextFinRequest:$nextFinRequest")
            } else {
                finRequestCache.remove(finRequest.key)
                nextFinRequest = null
            }
        }
        finRequest.callback?.onError(errorCode, error)
        nextFinRequest?.let {
            if (nextRequest == null) {
                // Without a retry, the failure cascades: with waiters B and C, B fails next, then
                // C, and only then is the key removed.
                onRequestWithoutDuplicateFailure(errorCode, error, nextFinRequest, null)
            } else {
                @Suppress("UNCHECKED_CAST")
                nextRequest(nextFinRequest as FinRequest<T>)
            }
        }
    }
}
