package app.compat

import androidx.camera.core.impl.W_2
import callback.InfoListener
import camera.FrameOptions
import processor.ProcessorOutput

/** The camera's request for a surface, under the names the callbacks here use. */
typealias SurfaceProvisionRequest = camera.SurfaceRequest
typealias SurfaceRequest = camera.SurfaceRequest

/** The barcode handler whose event sink the scanner's events go to. */
typealias ScannerCallbackHolder = scanner.BarcodeStreamHandler

/** Something held until released. */
fun interface CloseableEntry {
    fun release()
}

/** An image reader whose updates a listener is told of. */
interface CameraUpdateTarget : W_2

/** Told of each new surface request. */
fun interface SurfaceRequestHandler {
    fun onSurfaceRequested(request: SurfaceProvisionRequest?)
}

/** Gives each preview surface request its surface. */
fun interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
}

/** Passes navigation requests on. */
fun interface FragmentHolder {
    fun forward(n: NavigationRequest)
}

/** A request to navigate. */
class NavigationRequest

/** A request that an output surface be closed. */
class OutputEvent(val output: ProcessorOutput?)

/** Hands [info] to [listener]. */
class ListenerDispatchRunnable(val listener: InfoListener, val info: FrameOptions, val kind: Int) : Runnable {
    override fun run() {
        listener.accept(info)
    }
}

/** An image analyzer: counts the images it is given under [lock] and processes each. */
abstract class ImageHolder {
    val lock = Any()
    var imageCount = 0

    abstract fun processImage(reader: W_2)
}
