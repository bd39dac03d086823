/*
 * Acts as one of many small callbacks. kind selects the behaviour, and target holds the single
 * captured object that each method casts to what it needs. Camera roles store completers on output
 * holders, queue a session-config update, count or discard images from a reader, and give Flutter
 * SurfaceProducer surfaces to surface requests. Other roles unpack key-event replies, pass IME
 * content to a ContentReceiver, close a client when a task completes, report failures and
 * successes, and run small transforms on message data. apply and map ignore kind and expect target
 * to be a CameraProviderStep.
 */
package app.compat

import appcompat.ContentReceiver
import callback.SurfaceCallback
import camera2.ExecutorTarget
import cameracore.Logger
import compat.InputContentHolder
import concurrent.Completer
import concurrent.Resolver
import consumer.SurfaceReleaser
import functions.Mapper
import futures.Listener
import inputmethod.InputContentInfo
import keyevent.KeyEventHandler
import listenable.ListenableResult
import messaging.ReplyListener
import plugin.ErrorCallback
import plugin.ResultHandler
import plugin.SuccessHandler
import plugin.SurfaceOptions
import predicates.ViewMatcher
import processing.ResultHolder
import processing.SurfaceOutputHolder
import provider.CameraProviderHolder
import provider.CameraProviderStep
import tasklisteners.CompleteListener
import tasklisteners.FailureListener
import tasklisteners.SuccessListener
import tasks.TaskRunnable
import view.ContentInfoBuilder
import view.ContentInfoBuilderLegacy
import view.ContentInfoCompat
import vision.ClosableClient

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.Pair
import android.view.Surface
import android.view.View

import androidx.camera.core.impl.V_2
import androidx.camera.core.impl.W_2

import com.google.android.gms.tasks.Task
import com.qiyukf.nimlib.sdk.msg.model.IMMessage
import com.qiyukf.nimlib.sdk.msg.model.MsgDeleteSelfOption
import com.qiyukf.nimlib.sdk.msg.model.SessionAckInfo

import io.flutter.view.TextureRegistry.SurfaceProducer

import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

// One class for several callbacks; kind picks which one this instance acts as.
class PlatformCallbackAdapter(
    val kind: Int,
    val target: Any?,
) : FragmentHolder, V_2, SurfaceProvider, SuccessListener, FailureListener,
    CompleteListener, Resolver, Listener, Mapper, ReplyListener, ViewMatcher,
    com.qiyukf.nimlib.net.a.d.b_2.a_2, com.qiyukf.nimlib.j.d_2.a_2 {

    /**
     * The two completer kinds only store the completer on the output holder for later use.
     */
    override fun resolve(completer: Completer): Any? {
        when (kind) {
            KIND_COMPLETE -> {
                val output = target as ResultHolder
                output.completer = completer
                return "SettableFuture hashCode: " + output.hashCode()
            }
            KIND_CLOSE_COMPLETE -> {
                val output = target as SurfaceOutputHolder
                output.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            else -> {
                // Any other kind queues a TaskRunnable on the control's own executor. That
                // runnable receives the completer, and the tag is returned at once, without
                // waiting for it.
                val control = target as ExecutorTarget
                control.executor.execute(
                    TaskRunnable(
                        3,
                        control,
                        completer
                    )
                )
                return "updateSessionConfigAsync"
            }
        }
    }

    /**
     * Returns true at the first class the view is an instance of, and an empty array gives false.
     * Because isInstance checks assignability, subclasses of a listed class also match.
     */
    override fun matchesAnyClass(view: View): Boolean {
        val classes = target as Array<Class<*>>
        for (i in 0 until classes.size) {
            if (classes[i].isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * apply and map run the same step and differ only in the cast of its result. A result of
     * another type throws ClassCastException.
     */
    override fun apply(o: Any?): ListenableResult {
        return (target as CameraProviderStep).invoke(o) as ListenableResult
    }

    override fun b(reader: W_2) {
        when (kind) {
            KIND_IMAGE -> {
                val analyzer = target as ImageHolder
                // Only the counter increment is under the lock. processImage runs outside it.
                synchronized(analyzer.lock) { analyzer.imageCount++ }
                analyzer.processImage(reader)
            }
            else -> {
                // Any image still acquirable is taken and closed right away. An
                // IllegalStateException from the reader is swallowed, so this callback always
                // returns normally.
                var image: AutoCloseable?
                try {
                    image = reader.acquireLatestImage()
                    if (image != null) {
                        com.bumptech.glide.d_2.a()
                        Logger.warn(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: $image"
                        )
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    /**
     * target is another adapter, whose own target is the KeyEventHandler. A null reply, or JSON
     * without a boolean "handled", reports false, while {"handled":true} reports true.
     */
    override fun onKeyEventHandled(o: Any?) {
        val responder = target as PlatformCallbackAdapter
        var handled = false
        if (o != null) {
            try {
                handled = (o as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (responder.target as KeyEventHandler).onHandled(handled)
    }

    /**
     * The release callback is registered first. The producer is then sized to the request's
     * resolution before its surface is read, so the surface handed over matches the requested
     * size.
     */
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val producer = target as SurfaceProducer
        producer.setCallback(
            SurfaceCallback(
                6,
                request
            )
        )
        val size = request.resolution
        producer.setSize(size.width, size.height)
        val surface: Surface = producer.surface
        // All requests share one single-thread executor for their release callbacks.
        request.provideSurface(
            surface,
            releaseExecutor,
            SurfaceReleaser(1, surface)
        )
    }

    override fun forward(n: NavigationRequest) {
        (target as FragmentHolder).forward(n)
    }

    /**
     * Delivers IME content to the captured ContentReceiver and returns false if requesting
     * permission fails.
     */
    fun commitContent(holder: InputContentHolder, flags: Int, bundle: Bundle?): Boolean {
        val receiver = target as ContentReceiver
        var bundle = bundle
        val sdkInt = Build.VERSION.SDK_INT
        // From API 25, when the lowest flag bit is set, read permission is requested first, and a
        // failure returns false before anything is delivered.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (holder.content as InputContentInfo).requestPermission()
            } catch (th: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", th)
                return false
            }
            val parcelable = (holder.content as InputContentInfo).unwrap() as Parcelable
            // The unwrapped info goes into a copy of the caller's bundle, or a fresh one if there
            // is none, so the passed Bundle itself is not modified.
            bundle = if (bundle == null) {
                Bundle()
            } else {
                Bundle(bundle)
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val info = holder.content as InputContentInfo
        val clip =
            ClipData(info.getDescription(), ClipData.Item(info.contentUri()))
        val builder: ContentInfoBuilder
        // From API 31 an InputContentHolder acts as the builder. Below that, a legacy builder gets
        // clip and source set directly. Both then receive the link URI and extras.
        builder = if (sdkInt >= 31) {
            InputContentHolder(clip, 2)
        } else {
            val legacyBuilder: ContentInfoBuilderLegacy = ContentInfoBuilderLegacy()
            legacyBuilder.clip = clip
            legacyBuilder.source = 2
            legacyBuilder
        }
        builder.setLinkUri(info.linkUri())
        builder.setExtras(bundle)
        // Returns true only when performReceiveContent returns null.
        return ContentInfoCompat.performReceiveContent(receiver, builder.build()) == null
    }

    override fun onComplete(task: Task<*>) {
        val client = target as ClosableClient
        client.close()
    }

    /**
     * Falls back to toString when the exception has no localized message.
     */
    override fun onFailure(e: Exception) {
        val callback = target as ErrorCallback
        callback.invoke(e.localizedMessage ?: e.toString())
    }

    override fun onResponse(s: String, i: Int, e: Throwable?) {
        com.qiyukf.nimlib.apm.b_2.a(target as com.qiyukf.nimlib.apm.b_2, s, i, e)
    }

    /**
     * KIND_SUCCESS calls a SuccessHandler, and every other kind treats target as a ResultHandler.
     */
    override fun onSuccess(o: Any?) {
        when (kind) {
            KIND_SUCCESS -> {
                (target as SuccessHandler).invoke(o)
            }
            else -> {
                (target as ResultHandler).invoke(o)
            }
        }
    }

    /**
     * Most kinds pass target and the typed input to a static helper. KIND_SET_CONTAINS instead
     * returns a Boolean for membership of the string. Unlisted kinds reach the else branch with a
     * String target.
     */
    override fun transform(o: Any?): Any? {
        return when (kind) {
            KIND_TRANSFORM -> {
                com.qiyukf.nimlib.biz.b.h.c_2.c(
                    target as com.qiyukf.nimlib.biz.b.h.c_2,
                    o as MsgDeleteSelfOption
                )
            }
            KIND_TRANSFORM_2 -> {
                com.qiyukf.nimlib.biz.b.h.k_2.b(
                    target as ArrayList<*>,
                    o as com.qiyukf.nimlib.push.packet.b.c_2
                )
            }
            KIND_TRANSFORM_3 -> {
                com.qiyukf.nimlib.biz.c.g.a_2.g(target as com.qiyukf.nimlib.biz.c.g.a_2, o as Pair<*, *>)
            }
            KIND_TRANSFORM_4 -> {
                com.qiyukf.nimlib.h.b_2.b(target as com.qiyukf.nimlib.h.b_2, o as SessionAckInfo)
            }
            KIND_TRANSFORM_5 -> {
                com.qiyukf.nimlib.h.j_2.b(target as List<*>, o as IMMessage)
            }
            KIND_SET_CONTAINS -> (target as Set<*>).contains(o as String)
            KIND_TRANSFORM_7 -> {
                com.qiyukf.nimlib.session.j_2.f(target as Pair<*, *>, o as IMMessage)
            }
            else -> {
                com.qiyukf.nimlib.session.j_2.b(target as String, o as IMMessage)
            }
        }
    }

    override fun map(o: Any?): Any? {
        return (target as CameraProviderStep).invoke(o) as CameraProviderHolder
    }

    companion object {
        private const val KIND_COMPLETE = 10
        private const val KIND_CLOSE_COMPLETE = 11
        private const val KIND_IMAGE = 1
        private const val KIND_SUCCESS = 4
        private const val KIND_TRANSFORM = 19
        private const val KIND_TRANSFORM_2 = 20
        private const val KIND_TRANSFORM_3 = 21
        private const val KIND_TRANSFORM_4 = 22
        private const val KIND_TRANSFORM_5 = 23
        private const val KIND_SET_CONTAINS = 24
        private const val KIND_TRANSFORM_7 = 25
        /**
         * Created on first use and then shared by every instance of this class.
         */
        private val releaseExecutor by lazy { Executors.newSingleThreadExecutor() }
    }

    /**
     * options is not stored. Kind 3 matches no named constant, so every when in this class takes
     * its else branch for such an instance.
     */
    constructor(options: SurfaceOptions, producer: SurfaceProducer) : this(3, producer)
}
