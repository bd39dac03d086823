package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.testing.AppletRuntime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The file system and request cache APIs through the bridge, on finfile:// paths. */
@RunWith(RobolectricTestRunner::class)
class FileSystemApiTest {

    @get:Rule
    val runtime = AppletRuntime()

    @Before
    fun launch() {
        runtime.launch()
    }

    private fun open(path: String, flag: String) =
        runtime.invoke("open", """{"filePath":"$path","flag":"$flag"}""").getString("fd")

    /**
     * Uses the same path resolution as the runtime, so files seeded here are where the bridge
     * calls look.
     */
    private fun localFile(path: String) =
        File(runtime.host.appConfig.getLocalFileAbsolutePath(runtime.activity, path))

    @Test
    fun opensWritesAndClosesAFile() {
        val fd = open("finfile://usr/a.txt", "w")
        // "hello" in utf8 is 5 bytes, so bytesWritten is 5.
        assertEquals(5, runtime.invoke("write", """{"fd":"$fd","data":"hello","encoding":"utf8"}""").getInt("bytesWritten"))
        assertEquals("close:ok", runtime.invoke("close", """{"fd":"$fd"}""").getString("errMsg"))
        // Flag a appends, so the file ends up as hello followed by !!!.
        val syncFd = runtime.invoke("openSync", """{"filePath":"finfile://usr/a.txt","flag":"a"}""").getString("data")
        assertEquals(3, runtime.invoke("writeSync", """{"fd":"$syncFd","data":"!!!","encoding":"utf8"}""").getJSONObject("data").getInt("bytesWritten"))
        assertEquals("closeSync:ok", runtime.invoke("closeSync", """{"fd":"$syncFd"}""").getString("errMsg"))
        assertEquals("hello!!!", localFile("finfile://usr/a.txt").readText())
    }

    @Test
    fun readsAFile() {
        localFile("finfile://usr/b.txt").writeText("hello")
        val fd = open("finfile://usr/b.txt", "r")
        // Asks for 5 bytes from position 0 into a 5-byte buffer; the bytes come back
        // base64-encoded in base64.
        val read = runtime.invoke("read", """{"fd":"$fd","arrayBufferLength":5,"offset":0,"length":5,"position":0}""")
        assertEquals(5, read.getInt("bytesRead"))
        assertEquals("aGVsbG8=", read.getString("base64"))
        // position 2 with length 3 reads the last three bytes of the 5-byte file through the same
        // fd.
        val sync = runtime.invoke("readSync", """{"fd":"$fd","arrayBufferLength":3,"offset":0,"length":3,"position":2}""")
        assertEquals("bGxv", sync.getJSONObject("data").getString("base64"))
    }

    @Test
    fun statsFilesAndOpenFiles() {
        localFile("finfile://usr/c.txt").writeText("abc")
        // size is the byte count of "abc", 3.
        assertEquals(3, runtime.invoke("stat", """{"path":"finfile://usr/c.txt"}""").getJSONObject("stats").getInt("size"))
        assertEquals(true, runtime.invoke("statSync", """{"path":"finfile://usr/c.txt"}""").getJSONObject("data").getBoolean("isFile"))
        val fd = open("finfile://usr/c.txt", "r")
        // fstat on an open fd reports the same size as stat on its path.
        assertEquals(3, runtime.invoke("fstat", """{"fd":"$fd"}""").getJSONObject("stats").getInt("size"))
        assertEquals(3, runtime.invoke("fstatSync", """{"fd":"$fd"}""").getJSONObject("data").getInt("size"))
    }

    @Test
    fun openingATempFileForWritingKeepsItsContent() {
        // The tmp_ file's parent directory is created before writing, since writeText does not
        // make it.
        val file = localFile("finfile://tmp_e.txt").apply { parentFile!!.mkdirs(); writeText("abc") }
        open("finfile://tmp_e.txt", "w")
        // Flag w on this tmp_ file leaves its content, abc, in place.
        assertEquals("abc", file.readText())
    }

    @Test
    fun truncatesFiles() {
        val file = localFile("finfile://usr/d.txt").apply { writeText("abcdef") }
        // Each step cuts further: 6 bytes down to 4, then 3, 2 and finally 1, leaving a.
        assertEquals("truncate:ok", runtime.invoke("truncate", """{"filePath":"finfile://usr/d.txt","length":4}""").getString("errMsg"))
        assertEquals("truncateSync:ok", runtime.invoke("truncateSync", """{"filePath":"finfile://usr/d.txt","length":3}""").getString("errMsg"))
        val fd = open("finfile://usr/d.txt", "r+")
        assertEquals("ftruncate:ok", runtime.invoke("ftruncate", """{"fd":"$fd","length":2}""").getString("errMsg"))
        assertEquals("ftruncateSync:ok", runtime.invoke("ftruncateSync", """{"fd":"$fd","length":1}""").getString("errMsg"))
        assertEquals("a", file.readText())
    }

    @Test
    fun refusesPathsOutsideTheAppletsDirectoriesAndUnknownDescriptors() {
        // A path outside the applet's directories is reported as not found, with the path in the
        // message.
        assertEquals("open:fail no such file or directory, open /etc/passwd",
            runtime.invoke("open", """{"filePath":"/etc/passwd","flag":"r"}""").getString("errMsg"))
        assertEquals("truncate:fail permission denied, open finfile://temp/x",
            runtime.invoke("truncate", """{"filePath":"finfile://temp/x","length":0}""").getString("errMsg"))
        // An fd never returned by open is refused.
        assertEquals("readSync:fail bad file descriptor", runtime.invoke("readSync", """{"fd":"nope"}""").getString("errMsg"))
    }

    @Test
    fun keepsRequestCaches() {
        assertEquals("addRequestCache:ok", runtime.invoke("addRequestCache", """{"cacheId":"c1","data":"d1"}""").getString("errMsg"))
        runtime.invoke("addRequestCache", """{"cacheId":"c2","data":"d2"}""")
        // Caches are kept per cacheId: c1's data comes back while c2 exists too.
        assertEquals("d1", runtime.invoke("getRequestCache", """{"cacheId":"c1"}""").getString("data"))
        runtime.invoke("deleteRequestCache", """{"cacheId":"c1"}""")
        assertEquals("getRequestCache:fail cache not found", runtime.invoke("getRequestCache", """{"cacheId":"c1"}""").getString("errMsg"))
        // clearRequestCaches removes what is left, c2 included.
        runtime.invoke("clearRequestCaches")
        assertEquals("getRequestCache:fail cache not found", runtime.invoke("getRequestCache", """{"cacheId":"c2"}""").getString("errMsg"))
    }
}
