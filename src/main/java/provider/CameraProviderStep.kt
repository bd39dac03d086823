package provider

import app.callback.DelegatingCallback
import camera.ProviderRequest
import concurrent.Completer

/**
 * One step of the provider's initialization. Kind 1 starts initializing the camera [target] (a
 * [ProviderRequest]) and gives the result that completes with it; other kinds give [target].
 */
class CameraProviderStep(val kind: Int, val target: Any) {
    fun invoke(o: Any?): Any? {
        if (kind != 1) return target
        val request = target as ProviderRequest
        return Completer().also { DelegatingCallback(1, request, request.context).resolve(it) }
    }
}
