package camera

import concurrent.Completer

/** Told how the camera's initialization ended; completes [completer] the same way. */
class CameraCallback(val kind: Int, val completer: Completer, val request: ProviderRequest) {
    fun onSuccess(value: Any?) {
        completer.set(null)
    }

    fun onFailure(t: Throwable) {
        completer.setException(t)
    }
}
