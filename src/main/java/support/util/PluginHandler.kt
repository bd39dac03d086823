/*
 * Groups unrelated helpers. Static functions binary-search a newline-separated rule list, convert
 * hex and UTF-8 text to okio ByteString values, and delete span-covered text around the cursor in
 * an Editable. The class itself implements many callback interfaces, and most of those methods do
 * nothing or return fixed values. The constructor's mode only affects createCollection, where 3
 * yields a TreeMap and any other value an ArrayDeque. The static functions share no state with
 * instances.
 */
package support.util

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.view.inputmethod.InputConnection
import androidx.recyclerview.widget.c_2
import bitmap.BitmapCallback
import cache.FileCache
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.util.ByteBufferUtil
import com.google.android.gms.tasks.OnFailureListener
import components.Container
import components.HolderFactory
import engine.Engine
import engine.Holder
import events.EventListener
import factory.CollectionFactory
import hex.decodeHexDigit
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.StringCodec
import lifecycle.StartCallback
import lists.ListFactory
import loading.LoadedFrom
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import scroll.ScrollFeedbackListener
import spans.Span
import time.TimeSource
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.TreeMap

/**
 * Handler serving several callback roles; [mode] selects what [createCollection] builds.
 */
public class PluginHandler(@JvmField val mode: Int) : TimeSource, CollectionFactory, ListFactory, HolderFactory,
    BinaryMessenger.BinaryMessageHandler, OnFailureListener, MethodCallHandler, StartCallback, EventListener,
    FileCache, ScrollFeedbackListener, BitmapCallback, ResourceEncoder<GifDrawable> {
    companion object {
        @JvmField
        var sharedInstance: PluginHandler? = null

        /**
         * Binary-searches the sorted, newline-separated entries of [rules] for the labels of
         * [domain] from index [start] on, joined with dots. Returns the matching entry or null.
         */
        @JvmStatic
        fun findRule(
            rules: ByteString,
            domain: Array<ByteString>,
            start: Int
        ): String? {
            // low and high bound a byte range of rules. Each round picks the entry holding the
            // midpoint, compares it with the labels, then keeps only the bytes before its leading
            // line break or after its trailing newline.
            var low = 0
            var high = rules.size
            while (low < high) {
                // Step back from the middle to the newline in front of an entry.
                var lineBreak = (low + high) / 2
                // Walking back to -1 means the midpoint lies in the first entry, so entryStart
                // becomes 0.
                while (lineBreak > -1 && rules[lineBreak] != '\n'.code.toByte()) {
                    lineBreak--
                }
                val entryStart = lineBreak + 1

                // Find the newline that ends the entry.
                var entryEnd = entryStart + 1
                // The scan has no bounds check and starts one byte past entryStart, so every
                // entry, including the last, must be at least one byte long and end in '\n'.
                while (rules[entryEnd] != '\n'.code.toByte()) {
                    entryEnd++
                }
                val entryLength = entryEnd - entryStart

                // Compare the dot-joined labels with the entry as unsigned bytes.
                var labelIndex = start
                var expectDot = false
                var labelByteIndex = 0
                var entryByteIndex = 0
                var compareResult: Int
                while (true) {
                    val labelByte: Int
                    if (expectDot) {
                        labelByte = '.'.code
                        expectDot = false
                    } else {
                        // Masking with 0xff compares bytes as 0 to 255, so UTF-8 bytes above 0x7f
                        // sort after ASCII.
                        labelByte = domain[labelIndex][labelByteIndex].toInt() and 0xff
                    }
                    compareResult = labelByte - (rules[entryStart + entryByteIndex].toInt() and 0xff)
                    if (compareResult != 0) {
                        break
                    }
                    entryByteIndex++
                    labelByteIndex++
                    if (entryByteIndex == entryLength) {
                        // The entry is exhausted with every byte equal; compareResult stays 0 and
                        // the remaining-length check below decides the outcome.
                        break
                    }
                    if (domain[labelIndex].size != labelByteIndex) {
                        continue
                    }
                    if (labelIndex == domain.size - 1) {
                        break
                    }
                    // Advancing to the next label means the next round compares the '.' separator.
                    // labelByteIndex becomes -1 so that the increment after that round brings it
                    // to 0 for the label's first byte.
                    labelIndex++
                    labelByteIndex = -1
                    expectDot = true
                }

                if (compareResult >= 0) {
                    if (compareResult > 0) {
                        // The labels sort after this entry, so the search continues with the
                        // entries after its newline.
                        low = entryEnd + 1
                        continue
                    }
                    // Equal so far: it only matches when both sides have the same bytes left.
                    val entryBytesLeft = entryLength - entryByteIndex
                    // Sums the unread bytes of the current label and all later labels to see
                    // whether the labels end exactly where the entry ends.
                    var labelBytesLeft = domain[labelIndex].size - labelByteIndex
                    for (i in labelIndex + 1 until domain.size) {
                        labelBytesLeft += domain[i].size
                    }
                    // Example: rules "com\nnet\norg\n", domain ["net"], start 0. The midpoint 6
                    // steps back to the newline at 3, so the entry spans bytes 4 to 7 ("net"). All
                    // three bytes match, both sides have 0 bytes left, and "net" is returned.
                    if (labelBytesLeft >= entryBytesLeft) {
                        if (labelBytesLeft <= entryBytesLeft) {
                            return rules.substring(entryStart, entryLength + entryStart).string(Charsets.UTF_8)
                        }
                        // The labels still have bytes after a fully matched entry, so they sort
                        // later and the search moves right.
                        low = entryEnd + 1
                        continue
                    }
                }
                // Reached when the labels sort before the entry or run out before it does; the
                // search keeps only the bytes before this entry's leading newline.
                high = lineBreak
            }
            return null
        }

        /**
         * Decodes a hex string of even length into its bytes.
         */
        @JvmStatic
        fun hexToByteString(s: String): ByteString {
            // An odd length fails require, which throws IllegalArgumentException before any byte
            // is decoded.
            require(s.length % 2 == 0) { "Unexpected hex string: $s" }
            val result = ByteArray(s.length / 2)
            for (i in result.indices) {
                // The first digit of each pair is the high nibble: "0aff" gives 0x0a, then 0x0f
                // shl 4 plus 0x0f, which is 0xff.
                val d1 = decodeHexDigit(s[i * 2]) shl 4
                val d2 = decodeHexDigit(s[i * 2 + 1])
                result[i] = (d1 + d2).toByte()
            }
            return result.toByteString()
        }

        /**
         * @return the byte string encoded as UTF-8.
         */
        @JvmStatic
        fun utf8ToByteString(u: String): ByteString {

            return u.encodeUtf8()
        }

        /**
         * Deletes the text around a collapsed selection, widened to cover every [Span] in that
         * range. Returns true only when such spans were found and the text was deleted.
         */
        @JvmStatic
        fun deleteSpansAroundSelection(
            inputConnection: InputConnection,
            editor: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            // A null editor or a negative length returns false without touching the text.
            if (editor == null || beforeLength < 0 || afterLength < 0) return false

            var start = Selection.getSelectionStart(editor)
            var end = Selection.getSelectionEnd(editor)
            // Only a valid, collapsed selection is handled
            if (start == -1 || end == -1 || start != end) return false

            // In code-point mode a surrogate pair counts as one unit, so the lengths cannot be
            // applied as plain char offsets.
            if (inCodePoints) {
                // Move start back by beforeLength code points; -1 on a broken surrogate pair
                var beforeNumChars = maxOf(beforeLength, 0)
                if (start < 0 || editor.length < start || beforeNumChars < 0) {
                    start = -1
                } else {
                    var waitingHighSurrogate = false
                    while (beforeNumChars != 0) {
                        // Example: text "a" followed by one surrogate pair, cursor at 3,
                        // beforeLength 1. Index 2 is a low surrogate, so waitingHighSurrogate is
                        // set. Index 1 is its high half, so the count drops to 0 and start ends at
                        // 1.
                        --start
                        if (start < 0) {
                            // Running off the front stops at 0, unless a low surrogate is still
                            // waiting for its high half; that makes the range invalid.
                            start = if (waitingHighSurrogate) -1 else 0
                            break
                        }
                        val c = editor[start]
                        if (waitingHighSurrogate) {
                            if (!Character.isHighSurrogate(c)) {
                                start = -1
                                break
                            }
                            waitingHighSurrogate = false
                            beforeNumChars--
                        } else if (!Character.isSurrogate(c)) {
                            beforeNumChars--
                        } else if (Character.isHighSurrogate(c)) {
                            // Walking backwards, a high surrogate met first has no low half inside
                            // the range, so the range is rejected.
                            start = -1
                            break
                        } else {
                            waitingHighSurrogate = true
                        }
                    }
                }

                // Move end forward by afterLength code points; -1 on a broken surrogate pair
                var afterNumChars = maxOf(afterLength, 0)
                val length = editor.length
                if (end < 0 || length < end || afterNumChars < 0) {
                    end = -1
                } else {
                    var waitingLowSurrogate = false
                    while (afterNumChars != 0) {
                        if (end >= length) {
                            // Reaching the end clamps end to the length, unless a high surrogate
                            // is still waiting for its low half.
                            end = if (waitingLowSurrogate) -1 else length
                            break
                        }
                        val c = editor[end]
                        if (waitingLowSurrogate) {
                            if (!Character.isLowSurrogate(c)) {
                                end = -1
                                break
                            }
                            waitingLowSurrogate = false
                            afterNumChars--
                            end++
                        } else if (!Character.isSurrogate(c)) {
                            afterNumChars--
                            end++
                        } else if (Character.isLowSurrogate(c)) {
                            end = -1
                            break
                        } else {
                            // For a high surrogate, step over it and require the next char to be
                            // its low half.
                            end++
                            waitingLowSurrogate = true
                        }
                    }
                }
                // Either broken pair makes the call return false without deleting anything.
                if (start == -1 || end == -1)
                    return false

            } else {
                // In char mode the range is only clamped to the bounds of the text.
                start = maxOf(start - beforeLength, 0)
                end = minOf(end + afterLength, editor.length)
            }

            val spans =
                editor.getSpans(start, end, Span::class.java)
            // Without any Span overlapping the range, nothing is deleted and the result is false.
            if (spans == null || spans.isEmpty()) return false

            // Widens the range so each found span is deleted whole: cursor 5 with lengths 1 gives
            // 4 to 6, and a span over 2 to 8 widens that to 2 to 8.
            for (span in spans) {
                val spanStart = editor.getSpanStart(span)
                val spanEnd = editor.getSpanEnd(span)
                start = minOf(spanStart, start)
                end = maxOf(spanEnd, end)
            }

            // Clamping again keeps the widened range inside the text before deleting.
            start = maxOf(start, 0)
            end = minOf(end, editor.length)

            // Bracketing the delete in a batch edit lets the input connection treat it as a single
            // change.
            inputConnection.beginBatchEdit()
            editor.delete(start, end)
            inputConnection.endBatchEdit()

            return true
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageSignatures(pm: PackageManager, packageName: String): Array<Signature?>? {

        // GET_SIGNATURES asks PackageManager for the package's signing signatures; an unknown
        // package name throws NameNotFoundException, which @Throws declares for Java callers.
        val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

        return packageInfo.signatures
    }

    override fun createCollection(): Any {
        return when(mode) {
            3 -> TreeMap<Any, Any>()
            else -> ArrayDeque<Any>()
        }
    }

    /**
     * Always returns null, whatever the key, so no file is ever reported for it.
     */
    override fun getFile(fetch: Key?): File? {
        return null
    }

    override fun onRecycled(key: Key?, holder: c_2?) {
    }

    /**
     * Writes the GIF's buffer bytes directly to file. An IOException yields false and is logged
     * only when the GifEncoder tag allows WARN.
     */
    override fun encode(data: Resource<GifDrawable>, file: File, options: Options): Boolean {
        val drawable: GifDrawable = data.get()
        return try {
            ByteBufferUtil.toFile(drawable.buffer, file)
            true
        } catch (e: IOException) {
            if (Log.isLoggable(
                    "GifEncoder",
                    Log.WARN
                )
            ) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
            }
            false
        }
    }

    /**
     * SOURCE marks what encode writes as the drawable's source bytes, matching the raw buffer
     * copied there.
     */
    override fun getEncodeStrategy(options: Options): EncodeStrategy {
        return EncodeStrategy.SOURCE
    }

    override fun createList(): Any {
        return ArrayList<Any>()
    }

    /**
     * Wall-clock milliseconds, so values can jump if the device clock changes.
     */
    override fun getTime(): Long {
        return System.currentTimeMillis()
    }

    override fun onStart() {}

    override fun createHolder(container: Container): Any {
        // Fetches the Engine from container and wraps it in a new Holder on every call.
        return Holder(container.get(Engine::class.java))
    }

    override fun onMessage(b: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
        // Decodes the message as a string and discards the decoded value.
        StringCodec.INSTANCE.decodeMessage(b)
    }

    override fun onFailure(ex: Exception) {
        Log.e(
            "OptionalModuleUtils",
            "Failed to check feature availability",
            ex
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every call is answered with success(null), whatever call.method names.
        result.success(null)
    }

    override fun onScrollLimit(
        visible: Int,
        total: Int,
        first: Int,
        direction: Boolean
    ) {

    }

    override fun onScrollProgress(
        visible: Int,
        total: Int,
        first: Int,
        direction: Int
    ) {

    }

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: LoadedFrom) {

    }

    override fun onStop() {

    }

    override fun onEvent(events: Int, args: Any?) {

    }

    /**
     * The executor is not used; this constructor fixes mode to 8, so createCollection yields an
     * ArrayDeque.
     */
    constructor(executor: DartExecutor) : this(8)
}
