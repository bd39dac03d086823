/*
 * Uploads files with compatUploadFile and checks what the store saved under "netdisk" in the
 * runtime's data directory. A file one slice plus 1000 bytes long must arrive in two slices that
 * the store joins byte for byte. With a legacy-only marker written before launch, the upload must
 * still land. An empty file must be stored with a 24-character id and zero length.
 */
package com.syvonix.lib.applet.netdisk

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

/** Uploads to the store's net disk: in slices, or whole through the old endpoint where only it exists. */
@RunWith(RobolectricTestRunner::class)
class NetDiskManagerTest {

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Success stores the upload's id and failure stores an error text, so the wait ends either
     * way. An error text then fails the id checks that follow. The wait allows up to 30 seconds.
     */
    private fun upload(file: File): String {
        var result: String? = null
        NetDiskManager.instance.compatUploadFile(RuntimeEnvironment.getApplication(), runtime.host.finStoreConfig, file,
            object : FinCallback<UploadResponse> {
                override fun onSuccess(data: UploadResponse) { result = data.id }
                override fun onError(code: Int, error: String?) { result = "error $code $error" }
            })
        runtime.waitUntil(30_000) { result != null }
        return result!!
    }

    @Test
    fun uploadsALargeFileInSlicesThatTheStoreJoins() {
        runtime.launch()
        // Slice size plus 1000 bytes makes one full slice and one slice of 1000 bytes. Random(7)
        // is seeded, so every run uploads the same bytes.
        val bytes = Random(7).nextBytes(runtime.host.finStoreConfig.netDiskUploadSliceSize + 1000)
        val file = File(runtime.dataDir, "upload.bin").apply { writeBytes(bytes) }
        val id = upload(file)
        assertEquals(24, id.length)
        assertArrayEquals(bytes, File(runtime.dataDir, "netdisk/files/$id").readBytes())
        // The slices folder holds a single subfolder for this upload, and it contains the two
        // slice files.
        assertEquals(2, File(runtime.dataDir, "netdisk/slices").listFiles()!!.single().list()!!.size)
    }

    @Test
    fun fallsBackToTheOldEndpointWhereTheNewOneIsMissing() {
        File(runtime.dataDir, "netdisk").mkdirs()
        // The empty netdisk/legacy-only file is written before launch. With it present, the test
        // expects the upload to arrive by the old endpoint.
        File(runtime.dataDir, "netdisk/legacy-only").writeText("")
        runtime.launch()
        val file = File(runtime.dataDir, "log.zip").apply { writeText("zipped log") }
        val id = upload(file)
        assertEquals("zipped log", File(runtime.dataDir, "netdisk/files/$id").readText())
    }

    @Test
    fun uploadsAnEmptyFileWhole() {
        runtime.launch()
        // A zero-byte file must come back stored with length 0.
        val file = File(runtime.dataDir, "empty.log").apply { writeBytes(ByteArray(0)) }
        val id = upload(file)
        assertEquals(24, id.length)
        assertEquals(0L, File(runtime.dataDir, "netdisk/files/$id").length())
    }
}
