/*
 * Runs one deferred action, chosen by an integer kind, on whatever thread calls run, casting the
 * untyped target and arg to the types that action needs. The actions forward scanner results,
 * errors and camera start data to a plugin result or event sink, attach input and output surfaces
 * to a single or dual GL processor, write a crash report to a file, or hand both values to a
 * static helper elsewhere. Apart from its three constructor fields the runnable keeps no state, so
 * the caller must pair each kind with matching target and arg types or a cast throws when run
 * executes.
 */
package app.compat

import activity.HostCallback
import activity.LifecycleDispatchObserver
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.util.Log
import android.view.Surface
import android.view.View
import callback.InfoListener
import camera.StartResult
import channel.StreamChannel
import collection.MapUtils
import com.qiyukf.module.zip4j.tasks.AsyncZipTask
import com.qiyukf.nimlib.net.trace.TraceRoute
import com.qiyukf.nimlib.sdk.NotificationFoldStyle
import core.CameraLogger
import dual.DualInputSurfaceListener
import dual.DualProcessor
import files.FileUtils
import function.ResultConsumer
import opengl.FrameHelper
import output.OutputSurfaceListener
import plugin.EventPayload
import plugin.PluginResult
import processor.DefaultProcessor
import processor.InputSurfaceListener
import processor.ProcessorOutput
import scanner.AlreadyStartedException
import scanner.BarcodeStreamHandler
import scanner.CameraOpenException
import scanner.NoCameraException
import scanner.ScanRequestHandler
import text.TextFormat
import track.CrashHandler
import tuple.Pair2
import update.UpdateTarget
import util.EventMapper
import widget.TypefaceTarget
import java.io.File
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/**
 * Runnable that performs one of several deferred actions, chosen by [kind], on [target] with [arg].
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val arg: Any?,
) : Runnable {
    override fun run() {
        // Kinds 0 to 28 each select one branch; any other value, negative ones included, takes the
        // last branch, which treats both target and arg as views.
        when (kind) {
            0 -> { val t = target as UpdateTarget
                (arg as androidx.camera.core.impl.V_2).b(t) }
            // The target is always released first; the arg is optional and released only when it
            // is not null.
            1 -> { (target as CloseableEntry).release(); (arg as CloseableEntry?)?.release() }
            2 -> { val t = target as CameraUpdateTarget
                (arg as androidx.camera.core.impl.V_2).b(t) }
            3 -> (target as SurfaceRequestHandler).onSurfaceRequested(arg as SurfaceProvisionRequest?)
            4 -> { val t = target as ScannerCallbackHolder
                // A null sink means nothing is listening, so the value is dropped silently.
                t.eventSink?.success(arg as Serializable?) }
            5 -> { val t = target as ScannerCallbackHolder; val message = arg as String?
                val sink = t.eventSink
                if (sink != null) {
                    val handler = sink.requestHandler
                    // The error is only sent while this sink is still the active, unfinished one.
                    if (!sink.hasEnded.get() && handler.activeSink.get() === sink) {
                        // The error envelope goes straight through the channel's messenger under
                        // the channel's own name, rather than through the sink's error call.
                        val channel = handler.channel as StreamChannel
                        channel.messenger.send(
                            channel.name,
                            channel.codec.encodeErrorEnvelope("MOBILE_SCANNER_BARCODE_ERROR", message, null),
                        )
                    }
                } }
            // The payload is converted by EventMapper before it reaches the sink; with no sink the
            // payload is never mapped.
            6 -> { val t = target as BarcodeStreamHandler; val payload = arg as EventPayload?
                t.eventSink?.success(EventMapper.map(payload)) }
            7 -> { val t = target as ScanRequestHandler; val message = arg as String?
                t.pendingResult?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                // Clearing the pending result makes this a one-shot reply: running the same action
                // again finds null and sends nothing.
                t.pendingResult = null }
            8 -> { val result = target as PluginResult; val c = arg as StartResult
                // The start data is flattened into a map whose size entry is itself a nested map
                // of width and height.
                result.success(
                    MapUtils.mapOf(
                        Pair2("textureId", c.textureId),
                        Pair2("size", MapUtils.mapOf(Pair2("width", c.width), Pair2("height", c.height))),
                        Pair2("naturalDeviceOrientation", c.naturalDeviceOrientation),
                        Pair2("handlesCropAndRotation", c.handlesCropAndRotation),
                        Pair2("sensorOrientation", c.sensorOrientation),
                        Pair2("currentTorchState", c.currentTorchState),
                        Pair2("numberOfCameras", c.numberOfCameras),
                        Pair2("cameraDirection", c.cameraDirection),
                    ),
                ) }
            9 -> { val e = target as Exception?; val result = arg as PluginResult
                // Exception subtypes map to fixed error codes; a null or unrecognised exception
                // falls through to the generic error.
                if (e is AlreadyStartedException) {
                    result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null)
                } else if (e is CameraOpenException) {
                    result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null)
                } else if (e is NoCameraException) {
                    result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null)
                } else {
                    result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
                } }
            10 -> { val t = target as ScanRequestHandler; val c = arg as List<*>?
                t.pendingResult?.success(MapUtils.mapOf(Pair2("name", "barcode"), Pair2("data", c)))
                t.pendingResult = null }
            11 -> { val t = target as DefaultProcessor; val c = arg as ProcessorOutput
                // The output surface is registered with the renderer and remembered per output, so
                // the two stay paired when the output is later looked up.
                val re = c.getSurface(t.glExecutor, OutputSurfaceListener(1, t, c))
                t.renderer.registerOutputSurface(re); t.outputSurfaces[c] = re }
            12 -> { val t = target as DefaultProcessor; val c = arg as SurfaceProvisionRequest
                // The input count is raised before the GL checks, so it is already incremented if
                // either check throws.
                t.inputSurfaceCount++
                val renderer = t.renderer
                FrameHelper.checkInitialized(renderer.initialized, true)
                FrameHelper.checkGlThread(renderer.glThread)
                // The SurfaceTexture wraps the renderer's single texture id and is sized to the
                // requested resolution, so producers write frames at that size.
                val texture = SurfaceTexture(renderer.textureId)
                texture.setDefaultBufferSize(c.resolution.width, c.resolution.height)
                val surface = Surface(texture)
                val exec = t.glExecutor
                val cb = InfoListener(6, t, c)
                // Setting the listener and reading the current info inside one lock means an info
                // that arrives later is routed through the new listener, not lost between the two
                // steps.
                val info = synchronized(c.lock) {
                    c.infoListener = cb; c.infoExecutor = exec
                    c.info
                }
                // An info that is already known is delivered right away.
                if (info != null) exec.execute(ListenerDispatchRunnable(cb, info, 1))
                // The surface is handed to the request with a listener that holds the texture and
                // surface, so both can be dealt with when the request is done with them.
                c.provideSurface(surface, t.glExecutor, InputSurfaceListener(t, c, texture, surface))
                // New frames are signalled to the processor on its GL handler's thread.
                texture.setOnFrameAvailableListener(t, t.glHandler) }
            13 -> { val t = target as ProcessorOutput?
                @Suppress("UNCHECKED_CAST")
                val consumer = (arg as AtomicReference<*>).get() as ResultConsumer<OutputEvent>
                // The consumer is read from the reference at run time, so whichever consumer it
                // holds then receives the event; target may be null and is wrapped as is.
                consumer.accept(OutputEvent(t)) }
            14 -> { val t = target as DualProcessor; val c = arg as SurfaceProvisionRequest
                t.inputSurfaceCount++
                val renderer = t.renderer
                val primary = c.isPrimary
                val size = c.resolution
                FrameHelper.checkInitialized(renderer.initialized, true)
                FrameHelper.checkGlThread(renderer.glThread)
                // A primary request binds the renderer's primary texture id and any other binds
                // the secondary one.
                val texId = if (primary) renderer.primaryTextureId else renderer.secondaryTextureId
                val texture = SurfaceTexture(texId)
                texture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(texture)
                c.provideSurface(surface, t.glExecutor, DualInputSurfaceListener(t, texture, surface))
                // Only the secondary texture gets a frame listener, so frame callbacks for the
                // dual pipeline are driven by the secondary input alone.
                if (primary) t.primaryTexture = texture else {
                    t.secondaryTexture = texture
                    texture.setOnFrameAvailableListener(t, t.glHandler)
                } }
            15 -> { val t = target as DualProcessor; val c = arg as ProcessorOutput
                val re = c.getSurface(t.glExecutor, OutputSurfaceListener(2, t, c))
                t.renderer.registerOutputSurface(re); t.outputSurfaces[c] = re }
            16 -> { val t = target as CrashHandler; val e = arg as Throwable
                // The report contains the time in epoch milliseconds and the full stack trace,
                // normalised by TextFormat before it is written.
                val content = StringWriter().use { sw ->
                    e.printStackTrace(PrintWriter(sw))
                    TextFormat.normalize(
                        "\n=== NATIVE CRASH REPORT ===\n" +
                            "Timestamp: ${Date().time}\n" +
                            "Stack Trace:\n$sw\n" +
                            "=== END CRASH REPORT ===            \n",
                    )
                }
                try {
                    // The path is read from the handler's lazily held value each time a crash is
                    // reported.
                    val file = File(t.logFilePath.value)
                    // Missing parent folders are created first, since writing into a folder that
                    // does not exist would fail.
                    file.parentFile?.mkdirs()
                    FileUtils.writeText(file, content.toString())
                } catch (ex: Exception) {
                    // A failure to write the report is only logged under the tag AutoTrack, so
                    // reporting a crash never throws a second exception from here.
                    Log.e("AutoTrack", "保存崩溃日志失败", ex)
                } }
            17 -> { val t = target as androidx.camera.core.impl.DeferrableSurface; val stack = arg as String?
                try {
                    t.e.get()
                    t.e(androidx.camera.core.impl.DeferrableSurface.n.decrementAndGet(),
                        androidx.camera.core.impl.DeferrableSurface.m.get(), "Surface terminated")
                } catch (ex: Exception) {
                    // If either call throws, the stack string passed in as arg is logged with the
                    // surface before the error is rethrown.
                    CameraLogger.error("DeferrableSurface",
                        "Unexpected surface termination for $t" + "\nStack Trace:\n" + stack)
                    // The rethrown IllegalArgumentException is built while holding the lock on t.a
                    // and wraps the original exception as its cause.
                    synchronized(t.a) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] " +
                                    "terminated with unexpected exception.",
                                t, t.c, t.b,
                            ),
                            ex,
                        )
                    }
                } }
            18 -> { val t = target as androidx.fragment.app.N_2; val callback = arg as HostCallback?
                t.lifecycle.addObserver(LifecycleDispatchObserver(0, callback, t)) }
            19 -> (target as TypefaceTarget).onTypefaceLoaded(arg as Typeface?)
            // This kind and all those after it pass target and arg unchanged to a static method of
            // another class, casting them to that method's parameter types.
            20 -> AsyncZipTask.a(target as AsyncZipTask?, arg)
            21 -> com.qiyukf.nimlib.apm.event.a_2.e(target as com.qiyukf.nimlib.apm.event.a_2?, arg as Context?)
            22 -> com.qiyukf.nimlib.biz.b.b_2.a(
                target as com.qiyukf.nimlib.biz.b.b_2?,
                arg as com.qiyukf.nimlib.biz.d.a_2?,
            )
            23 -> com.qiyukf.nimlib.biz.b.c.i.b(
                target as com.qiyukf.nimlib.biz.d.c.k_2?,
                arg as com.qiyukf.nimlib.biz.d.a_2?,
            )
            24 -> com.qiyukf.nimlib.h.d_2.c(target as com.qiyukf.nimlib.h.d_2?, arg as NotificationFoldStyle?)
            25 -> com.qiyukf.nimlib.i.f_2.b(target as com.qiyukf.nimlib.i.f_2?, arg as String?)
            26 -> com.qiyukf.nimlib.i.f_2.a(
                target as com.qiyukf.nimlib.i.f_2?,
                arg as com.qiyukf.nimlib.i.c.b_2?,
            )
            27 -> com.qiyukf.nimlib.i.f_2.d(target as com.qiyukf.nimlib.i.f_2?, arg as com.qiyukf.nimlib.i.d.a_2?)
            28 -> TraceRoute.c(target as TraceRoute?, arg as String?)
            else -> { val t = target as View?
                com.qiyukf.unicorn.m.g_2.b(t, arg as View?) }
        }
    }
}
