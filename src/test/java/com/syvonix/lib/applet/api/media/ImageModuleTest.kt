/*
 * Drives ImageModule's image calls through the bridge of a launched applet, with Robolectric
 * shadows for the started activities, their results and the content resolver. chooseImage is sent
 * under an explicit callback id. The picker or camera result is fed back with receiveResult, and
 * the answer is then found among the scripts RecordingWebView recorded. The chosen file must reach
 * the applet's temp directory byte for byte. compressImage, previewImage and
 * saveImageToPhotosAlbum answer directly through runtime.invoke.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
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
import java.io.ByteArrayInputStream
import java.io.File

/** chooseImage, previewImage, compressImage and saveImageToPhotosAlbum through ImageModule's handler. */
@RunWith(RobolectricTestRunner::class)
class ImageModuleTest {

    @get:Rule
    val runtime = AppletRuntime()

    private val tempDir: File
        get() = AppletTempDirProvider.createByAppConfig(runtime.activity, runtime.host.appConfig).dirForWrite

    /**
     * Writes a 40×30 solid blue PNG into file and returns the file, giving real image bytes to
     * pick, compress or save.
     */
    private fun png(file: File) = file.apply {
        outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun chooseImageCopiesTheAlbumPicksIntoTheTempDir() {
        runtime.launch()
        val picked = png(File(runtime.activity.cacheDir, "p.png"))
        // The answer is later matched by callback id 41.
        runtime.bridge.invokeHandler("chooseImage", """{"sourceType":["album"],"sizeType":["original"]}""", 41)
        runtime.idle()
        val started = shadowOf(runtime.activity).nextStartedActivityForResult
        // Album picks go out as an ACTION_GET_CONTENT request started for result.
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The pick comes back as a file: Uri pointing at the PNG in the cache dir.
        shadowOf(runtime.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val prefix = "ServiceJSBridge.invokeCallbackHandler(41,"
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains(prefix) } }
        // The payload is the JSON between the prefix and the last closing parenthesis.
        val result = JSONObject(RecordingWebView.scripts.first { it.contains(prefix) }.substringAfter(prefix).substringBeforeLast(")"))
        val path = result.getJSONArray("tempFilePaths").getString(0)
        // The copy carries the tmp_ prefix in the temp dir, and its bytes and reported size match
        // the original.
        assertTrue(path.startsWith("finfile://tmp_"))
        assertArrayEquals(picked.readBytes(), File(tempDir, path.removePrefix("finfile://")).readBytes())
        assertEquals(picked.length(), result.getJSONArray("tempFiles").getJSONObject(0).getLong("size"))
    }

    @Test
    fun chooseImageFromTheCameraKeepsTheFullSizePhoto() {
        runtime.launch()
        // The camera scope is allowed for this applet and the CAMERA permission granted before the
        // call is sent.
        AppletScopeManager(runtime.activity, runtime.host.appId)
            .updateAppletScope(AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW))
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.CAMERA)
        runtime.bridge.invokeHandler("chooseImage", """{"sourceType":["camera"],"sizeType":["original"]}""", 42)
        runtime.idle()
        val started = shadowOf(runtime.activity).nextStartedActivityForResult
        // The started intent is replayed into a real EasyCameraActivity, which starts its own
        // capture with an EXTRA_OUTPUT Uri.
        val camera = Robolectric.buildActivity(EasyCameraActivity::class.java, started.intent).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        val photo = png(File(runtime.activity.cacheDir, "photo.png")).readBytes()
        // The shadow resolver is told to return photo's bytes whenever that output Uri is opened.
        @Suppress("DEPRECATION")
        shadowOf(camera.contentResolver).registerInputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, ByteArrayInputStream(photo))
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, Intent())
        // The camera activity's result intent is handed back to the applet's activity as the
        // chooseImage result.
        shadowOf(runtime.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        val prefix = "ServiceJSBridge.invokeCallbackHandler(42,"
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains(prefix) } }
        val result = JSONObject(RecordingWebView.scripts.first { it.contains(prefix) }.substringAfter(prefix).substringBeforeLast(")"))
        val path = result.getJSONArray("tempFilePaths").getString(0)
        // Full size means the temp file holds exactly the captured bytes.
        assertArrayEquals(photo, File(tempDir, path.removePrefix("finfile://")).readBytes())
    }

    @Test
    fun compressImageWritesAJpegInTheTempDir() {
        runtime.launch()
        png(File(tempDir, "tmp_a.png"))
        val result = runtime.invoke("compressImage", """{"src":"finfile://tmp_a.png","quality":50}""")
        val file = File(tempDir, result.getString("tempFilePath").removePrefix("finfile://"))
        // A JPEG file starts with the marker bytes FF D8, so the output is JPEG although the
        // source was PNG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2))
        // Width stays 40: quality 50 changes the encoding, not the pixel size.
        assertEquals(40, BitmapFactory.decodeFile(file.absolutePath).width)
    }

    @Test
    fun previewImageOpensTheViewerAndSaveImageNeedsAnExistingFile() {
        runtime.launch()
        png(File(tempDir, "tmp_a.png"))
        assertEquals("previewImage:ok", runtime.invoke("previewImage", """{"urls":["finfile://tmp_a.png"]}""").getString("errMsg"))
        // Preview starts MediaViewerActivity.
        assertEquals(MediaViewerActivity::class.java.name, shadowOf(runtime.activity).nextStartedActivity.component?.className)

        // FakeMediaStore is set up under the "media" authority so the saved bytes can be read back
        // from store.files.
        val store = org.robolectric.Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        AppletScopeManager(runtime.activity, runtime.host.appId)
            .updateAppletScope(AppletScopeBean("scope.writePhotosAlbum", AppletScopeBean.Status.ALLOW))
        assertEquals("saveImageToPhotosAlbum:ok",
            runtime.invoke("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_a.png"}""").getString("errMsg"))
        // One file is saved, with the same length as the PNG.
        assertEquals(File(tempDir, "tmp_a.png").length(), store.files.single().size().toLong())
        // A source file that does not exist fails with file not exist.
        assertEquals("saveImageToPhotosAlbum:fail file not exist",
            runtime.invoke("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_b.png"}""").getString("errMsg"))
    }
}
