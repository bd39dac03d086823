package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.capture.CameraCaptureActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.testing.AppletRuntime
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

/** chooseVideo (album, camera), previewVideo, saveVideoToPhotosAlbum, compressVideo, getVideoInfo, exitPictureInPicture. */
@RunWith(RobolectricTestRunner::class)
class VideoModuleTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * The getter recomputes the dir on each access, so it always reflects the host of the current
     * launch.
     */
    private val tempDir: File
        get() = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite

    /**
     * The default content is 3000 bytes counting 0..255 and wrapping, so a byte comparison can
     * tell a true copy from an empty or shifted file.
     */
    private fun tempVideo(name: String = "tmp_v.mp4", bytes: ByteArray = ByteArray(3000) { it.toByte() }) =
        File(tempDir, name).apply { writeBytes(bytes) }

    /**
     * This stores the applet's decision for a scope, so the API under test reads ALLOW or DISALLOW
     * without asking the user.
     */
    private fun setScope(scope: String, status: AppletScopeBean.Status) =
        AppletScopeManager(runtime.activity, runtime.host.appId).updateAppletScope(AppletScopeBean(scope, status))

    /** Calls an API that starts an activity and answers with the result the activity would give. */
    private fun invokeWithResult(event: String, params: String, result: (Intent) -> Intent): JSONObject {
        // An API that starts an activity returns nothing here; its answer arrives later as a
        // callback script for id 999.
        val id = runtime.bridge.invokeHandler(event, params, 999)
        assertTrue(id.isNullOrEmpty())
        // Idling lets the module post its startActivityForResult before the shadow is asked which
        // activity was started.
        runtime.idle()
        // This takes the pending request; it fails if the API started no activity.
        val started = shadowOf(runtime.activity).nextStartedActivityForResult
        // The result is delivered with the very intent that was started, so the module matches it
        // to its own request.
        shadowOf(runtime.activity).receiveResult(started.intent, Activity.RESULT_OK, result(started.intent))
        val prefix = "ServiceJSBridge.invokeCallbackHandler(999,"
        var answer: String? = null
        runtime.waitUntil {
            answer = com.syvonix.lib.applet.testing.RecordingWebView.scripts.firstOrNull { it.contains(prefix) }
            answer != null
        }
        // Given "ServiceJSBridge.invokeCallbackHandler(999,{...})", the text after the prefix and
        // before the last ")" is the JSON result.
        return JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
    }

    @Test
    fun getVideoInfoReadsTheMetadataOfATempFile() {
        runtime.launch()
        val file = tempVideo()
        val source = DataSource.toDataSource(file.absolutePath)
        // A rotation of 90 makes the answer swap the stored sides: 1920x1080 comes back as width
        // 1080 and height 1920, with orientation "right".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2500000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
        // The frame rate is read from the extractor's track format, not from the retriever's
        // metadata.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        }, ByteArray(0))

        val info = runtime.invoke("getVideoInfo", """{"src":"finfile://tmp_v.mp4"}""")

        assertEquals("getVideoInfo:ok", info.getString("errMsg"))
        assertEquals(1080, info.getInt("width"))
        assertEquals(1920, info.getInt("height"))
        // 12345 ms becomes 12.3; the tight tolerance shows the seconds are rounded to one decimal,
        // because 12.345 would fail.
        assertEquals(12.3, info.getDouble("duration"), 0.001)
        // 2500000 bits per second comes back as 2500.
        assertEquals(2500, info.getInt("bitrate"))
        assertEquals(30, info.getInt("fps"))
        // 3000 bytes / 1024 = 2.93, which is reported as 2.9.
        assertEquals(2.9, info.getDouble("size"), 0.001)
        assertEquals("video/mp4", info.getString("type"))
        assertEquals("right", info.getString("orientation"))
    }

    @Test
    fun getVideoInfoRefusesNetworkAndMissingSources() {
        runtime.launch()
        // Both a network URL and a temp path with no file behind it must fail.
        assertTrue(runtime.invoke("getVideoInfo", """{"src":"https://x.test/a.mp4"}""").getString("errMsg").contains("fail"))
        assertTrue(runtime.invoke("getVideoInfo", """{"src":"finfile://tmp_none.mp4"}""").getString("errMsg").contains("fail"))
    }

    @Test
    fun compressVideoWritesATempCopy() {
        runtime.launch()
        val source = tempVideo()
        val result = runtime.invoke("compressVideo", """{"src":"finfile://tmp_v.mp4","quality":"low"}""")
        val path = result.getString("tempFilePath")
        // The result must be a new temp name, so the source file is never overwritten.
        assertTrue(result.toString(), path.startsWith("finfile://tmp_") && path != "finfile://tmp_v.mp4")
        // Here the compressed copy has exactly the source's bytes.
        assertArrayEquals(source.readBytes(), File(tempDir, path.removePrefix("finfile://")).readBytes())
        // getInt truncates the reported size, so the 3000-byte copy reads as 2.
        assertEquals(2, result.getInt("size"))
    }

    @Test
    fun exitPictureInPictureFailsWhenNoWindowIsInPip() {
        runtime.launch()
        val result = runtime.invoke("exitPictureInPicture")
        assertEquals(1107007, result.getInt("errno"))
        assertTrue(result.getString("errMsg").startsWith("exitPictureInPicture:fail"))
    }

    @Test
    fun previewVideoOpensTheViewerOnTheFile() {
        runtime.launch()
        val file = tempVideo()
        val result = runtime.invoke("previewVideo", """{"url":"finfile://tmp_v.mp4","autoplay":true}""")
        assertEquals("previewVideo:ok", result.getString("errMsg"))
        val started = shadowOf(runtime.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, started.component?.className)
        // The extras are printed on failure; only their presence is checked, not their keys.
        assertTrue(started.extras.toString(), started.extras!!.keySet().isNotEmpty())
        // Opening the viewer leaves the temp file in place.
        assertTrue(file.exists())
    }

    @Test
    fun saveVideoToPhotosAlbumSavesAVideoAndRefusesOtherFiles() {
        runtime.launch()
        setScope("scope.writePhotosAlbum", AppletScopeBean.Status.ALLOW)
        // The save looks up the type by file extension: mp4 maps to a video type and txt to text,
        // which must be refused.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // The provider is registered under the "media" authority, so the module's inserts into the
        // media store land in FakeMediaStore.
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val video = tempVideo()
        File(tempDir, "tmp_t.txt").writeText("text")
        assertEquals("saveVideoToPhotosAlbum:ok",
            runtime.invoke("saveVideoToPhotosAlbum", """{"filePath":"finfile://tmp_v.mp4"}""").getString("errMsg"))
        assertTrue(runtime.invoke("saveVideoToPhotosAlbum", """{"filePath":"finfile://tmp_t.txt"}""")
            .getString("errMsg").startsWith("saveVideoToPhotosAlbum:fail"))
        // single() also proves that the refused txt file made no insert.
        assertEquals("video/mp4", store.saved.single().getAsString("mime_type"))
        assertArrayEquals(video.readBytes(), store.files.single().toByteArray())
    }

    @Test
    fun chooseVideoFromTheAlbumCopiesItIntoTheTempDir() {
        runtime.launch()
        // The picked file lives in cacheDir, outside the temp dir, so the assertions below prove
        // that it was copied.
        val picked = File(runtime.activity.cacheDir, "picked.mp4").apply { writeBytes(ByteArray(2048) { 7 }) }
        val result = invokeWithResult("chooseVideo", """{"sourceType":["album"]}""") { request ->
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            // The album answers with a file Uri as its data, the way a picker returns its choice.
            Intent().setData(Uri.fromFile(picked))
        }
        val path = result.getString("tempFilePath")
        // The copy gets a fresh tmp_ name that keeps the .mp4 extension.
        assertTrue(result.toString(), path.startsWith("finfile://tmp_") && path.endsWith(".mp4"))
        assertArrayEquals(picked.readBytes(), File(tempDir, path.removePrefix("finfile://")).readBytes())
        assertTrue(result.getString("coverImagePath").startsWith("finfile://tmp_"))
    }

    @Test
    fun chooseVideoFromTheCameraRecordsWithTheCaptureScreen() {
        runtime.launch()
        setScope("scope.camera", AppletScopeBean.Status.ALLOW)
        // The runtime permissions are granted, so only the scope and the capture screen are under
        // test.
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val recorded = File(runtime.activity.cacheDir, "rec.mp4").apply { writeBytes(ByteArray(1024) { 3 }) }
        val result = invokeWithResult("chooseVideo", """{"sourceType":["camera"],"maxDuration":10}""") { request ->
            assertEquals(CameraCaptureActivity::class.java.name, request.component?.className)
            // maxDuration 10 is passed to the capture screen as 10_000 ms.
            assertEquals(10_000, request.getIntExtra(CameraCaptureActivity.EXTRA_MAX_DURATION, 0))
            // The module reads the recording's path from the "capture_path" extra.
            Intent().putExtra("capture_path", recorded.absolutePath)
        }
        val path = result.getString("tempFilePath")
        assertArrayEquals(recorded.readBytes(), File(tempDir, path.removePrefix("finfile://")).readBytes())
    }

    @Test
    fun chooseVideoFromTheCameraIsRefusedWithoutTheCameraScope() {
        runtime.launch()
        // With the scope denied, the call fails before any activity is started, which the null at
        // the end confirms.
        setScope("scope.camera", AppletScopeBean.Status.DISALLOW)
        val result = runtime.invoke("chooseVideo", """{"sourceType":["camera"]}""")
        assertTrue(result.toString(), result.getString("errMsg").startsWith("chooseVideo:fail auth deny"))
        assertEquals(null, shadowOf(runtime.activity).nextStartedActivity)
    }
}

/** The media store's Downloads, for the saves to the album: each insert's values and the bytes written to it. */
class FakeMediaStore : ContentProvider() {
    /**
     * saved and files grow together, so entry i of each belongs to the i-th insert.
     */
    val saved = ArrayList<ContentValues>()
    val files = ArrayList<ByteArrayOutputStream>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // An insert without values throws here.
        saved.add(values!!)
        // The new item's Uri is the insert Uri with the count appended, for example .../1 for the
        // first insert.
        val item = Uri.withAppendedPath(uri, saved.size.toString())
        // Registering the stream makes the resolver's openOutputStream on this item write into the
        // buffer, so the bytes the module saves can be compared.
        files.add(ByteArrayOutputStream().also { shadowOf(context!!.contentResolver).registerOutputStream(item, it) })
        return item
    }

    /**
     * Only insert is used by the saves; the other operations return nothing.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
