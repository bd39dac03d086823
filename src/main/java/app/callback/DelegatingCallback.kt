/*
 * Routes one object through several callback interfaces. kind chooses the role it plays, and
 * target and extra hold the two captured arguments that each role casts back to its own types. As
 * a resolver it can queue CameraX initialisation, park a completer for surface recreation, hand GL
 * renderer setup to a holder's executeSafely, or build a provider future chain whose listener
 * receives the completer. As an async function it either tears down a capture session or checks
 * the surface list gathered for one. Each member assumes target and extra match its kind, and a
 * mismatch fails with ClassCastException.
 */
package app.callback

import camera.CameraCallback
import camera.CameraInitRunnable
import camera.CameraSurface
import camera.FrameOptions
import camera.FrameTarget
import app.compat.PlatformCallbackAdapter
import camera.ProviderRequest
import camera.SessionHolder
import camera.SurfaceRequest
import camera2.CaptureSession
import camera2.SessionBaseHolder
import cameracore.Logger
import concurrent.Completer
import concurrent.Resolver
import dualprocessing.DualGlRendererHolder
import errors.GlRendererErrorHandler
import executors.ExecutorHolder
import futures.CameraXResultHolder
import futures.FutureCallbackRunnable
import futures.FutureUtils
import futures.ListenableFutureHolder
import futures.Listener
import listenable.ListenableResult
import opengl.FrameHelper
import opengl.FrameMode
import processing.GlRendererCallback
import processing.GlRendererHolder
import provider.CameraProviderHolder
import provider.CameraProviderStep

import android.content.Context
import android.os.SystemClock
import android.view.View

import androidx.camera.core.impl.K_2
import androidx.camera.core.impl.L_2
import androidx.camera.core.impl.V_2
import androidx.camera.core.impl.W_2

import com.qiyukf.nimlib.biz.b.h.k_2
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum
import com.qiyukf.nimlib.sdk.msg.model.SessionAckInfo
import com.qiyukf.unicorn.widget.flowlayout.FlowLayout
import com.qiyukf.unicorn.widget.flowlayout.TagFlowLayout

import java.util.concurrent.atomic.AtomicReference

// One class for several callbacks; kind picks which one this instance acts as.
class DelegatingCallback(
    val kind: Int,
    val target: Any?,
    val extra: Any?,
) : Resolver, V_2, com.qiyukf.nimlib.j.d_2.a_2, TagFlowLayout.OnTagClickListener, Listener {

    /**
     * Fixes kind to TYPE_GL so that resolve later casts target to a GlRendererHolder and extra to
     * a SessionHolder.
     */
    constructor(
        processor: GlRendererHolder,
        input: SessionHolder,
    ) : this(TYPE_GL, processor, input)

    /**
     * Same as above, but with TYPE_GL2 and a DualGlRendererHolder target.
     */
    constructor(
        processor: DualGlRendererHolder,
        input: SessionHolder,
    ) : this(TYPE_GL2, processor, input)

    /**
     * No branch here completes the completer itself. Each one passes it on to a runnable, an
     * atomic reference, a GL callback or a future listener, and then returns a string tag for the
     * operation. Any kind not matched, including TYPE_FRAME_HOLDER and TYPE_APPLY, falls to the
     * provider branch.
     */
    override fun resolve(completer: Completer): Any? {
        return when (kind) {
            TYPE_RESOLVER -> {
                val cameraX = target as ProviderRequest
                val context = extra as Context
                val executor = cameraX.executor
                // The start time is read on the caller's thread, before the runnable is queued,
                // and is passed to the runnable together with the same executor it runs on.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                executor.execute(CameraInitRunnable(cameraX, context, executor, 1, completer, elapsedRealtime))
                "CameraX initInternal"
            }
            TYPE_RESOLVER_NOTIFY -> {
                val request = target as SurfaceRequest
                val reference = extra as AtomicReference<Completer>
                // The completer is only stored for a later caller to use. A second resolve on the
                // same reference replaces the earlier completer.
                reference.set(completer)
                "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }
            TYPE_GL -> {
                val processor = target as GlRendererHolder
                val input = extra as SessionHolder
                processor.executeSafely(
                    GlRendererCallback(processor, input, completer),
                    GlRendererErrorHandler(2)
                )
                "Init GlRenderer"
            }
            // Identical to TYPE_GL apart from the holder type being cast.
            TYPE_GL2 -> {
                val processor = target as DualGlRendererHolder
                val input = extra as SessionHolder
                processor.executeSafely(
                    GlRendererCallback(processor, input, completer),
                    GlRendererErrorHandler(2)
                )
                "Init GlRenderer"
            }
            else -> {
                val provider = target as CameraProviderHolder
                val cameraX = extra as ProviderRequest
                // The chain is built while the provider's lock is held, so concurrent calls on one
                // provider build their chains one after another.
                synchronized(provider.lock) {
                    // The chain starts from an already-completed future holding EMPTY and runs the
                    // provider step through the adapter on a direct executor. It then attaches a
                    // listener, also on a direct executor, that runs the camera callback with the
                    // completer once the transformed future is done.
                    val chain = ListenableFutureHolder.from(CameraXResultHolder.EMPTY)
                    val transformed = FutureUtils.transformAsync(
                        chain, PlatformCallbackAdapter(
                            12,
                            CameraProviderStep(1, cameraX)
                        ), ExecutorHolder.directExecutor()
                    )
                    transformed.addListener(
                        FutureCallbackRunnable(
                            0,
                            transformed,
                            CameraCallback(17, completer, cameraX)
                        ), ExecutorHolder.directExecutor()
                    )
                }
                "ProcessCameraProvider-initializeCameraX"
            }
        }
    }

    /**
     * Picks YUV only when the request's dynamic range is HDR and options support YUV. Any other
     * combination, such as HDR without YUV support, keeps DEFAULT.
     */
    fun applyFrameMode(options: FrameOptions) {
        val processor = target as GlRendererHolder
        val request = extra as SurfaceRequest
        var format = FrameMode.DEFAULT
        if (request.dynamicRange.isHdr() && options.supportsYuv) {
            format = FrameMode.YUV
        }
        val renderer = processor.renderer
        // Both FrameHelper checks run before anything on the renderer changes.
        FrameHelper.checkInitialized(renderer.initialized, true)
        FrameHelper.checkGlThread(renderer.glThread)
        // The comparison is by reference. The format is reapplied to the texture only when it
        // changes, so repeated calls with the same mode stop after the checks.
        if (renderer.inputFormat !== format) {
            renderer.inputFormat = format
            renderer.applyInputFormat(renderer.textureId)
        }
    }

    /**
     * The TYPE_APPLY branch ignores its Void input and stops the session first, then calls a() on
     * the surface. Its result is the future returned by session.release().
     */
    override fun apply(o: Any?): ListenableResult {
        return when (kind) {
            TYPE_APPLY -> {
                val session = target as CaptureSession
                val surface: L_2 = extra as CameraSurface
                o as Void?
                session.stop()
                surface.a()
                session.release()
            }
            else -> {
                val session = target as SessionBaseHolder
                val surfaces = extra as ArrayList<*>
                val list = o as List<*>
                Logger.debug("SyncCaptureSessionBase", "[$session] getSurface done with results: $list")
                // An empty result list produces a failed result holding an
                // IllegalArgumentException.
                if (list.isEmpty()) {
                    CameraXResultHolder(
                        1,
                        IllegalArgumentException("Unable to open capture session without surfaces")
                    )
                } else if (list.contains(null)) {
                    val closedException =
                        K_2("Surface closed", surfaces[list.indexOf(null)] as L_2)
                    CameraXResultHolder(1, closedException)
                } else {
                    // Every surface resolved, so the list is passed on as an immediate future.
                    FutureUtils.immediateFuture(list)
                }
            }
        }
    }

    /**
     * The reader argument is unused. Both branches pass the captured target to the V_2 listener
     * held in extra.
     */
    override fun b(reader: W_2) {
        when (kind) {
            TYPE_FRAME_HOLDER -> {
                val frameTarget = target as FrameTarget
                val listener = extra as V_2
                listener.b(frameTarget)
            }
            else -> {
                val surfaceCallback = target as SurfaceCallback
                val listener = extra as V_2
                listener.b(surfaceCallback)
            }
        }
    }

    /**
     * Kind values not listed here reach the else branch of each when.
     */
    companion object {
        private const val TYPE_RESOLVER = 1
        private const val TYPE_FRAME_HOLDER = 2
        private const val TYPE_RESOLVER_NOTIFY = 3
        private const val TYPE_GL = 5
        private const val TYPE_GL2 = 7
        private const val TYPE_APPLY = 11
    }

    /**
     * Passes the click, with the captured target and extra, to a static handler, and returns its
     * result as the handled flag.
     */
    override fun onTagClick(
        view: View,
        position: Int,
        parent: FlowLayout,
    ): Boolean {
        return com.qiyukf.unicorn.ui.viewholder.b_2.f(
            target as com.qiyukf.unicorn.ui.viewholder.b_2,
            extra as com.qiyukf.unicorn.g.a.d.c_2.a_2,
            view,
            position,
            parent
        )
    }

    /**
     * Joins the captured string and session type with the incoming SessionAckInfo in one static
     * call.
     */
    override fun transform(o: Any?): Any? {
        return k_2.c(target as String, extra as SessionTypeEnum, o as SessionAckInfo)
    }
}
