package com.syvonix.lib.applet.api.file

import android.system.Os
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.encoding.Base64Utils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiEntry
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.interfaces.api.ApiModule
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.utils.getFileTreeString
import com.syvonix.lib.applet.utils.getMiniAppZipEntryName
import com.syvonix.lib.applet.utils.getUnzippedFilePath
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class FileSystemApi(private val host: Host) : ApiModule {
    companion object PathRules {

        fun isUserPath(path: String): Boolean {
            return path == "finfile://usr" ||
                    path.startsWith("finfile://usr/")
        }

        fun isTempPath(path: String): Boolean {
            return path == "finfile://temp" ||
                    path.startsWith("finfile://temp/") ||
                    path.startsWith("finfile://tmp_")
        }

        fun isStorePath(path: String): Boolean {
            return path == "finfile://store" ||
                    path.startsWith("finfile://store/") ||
                    path.startsWith("finfile://store_")
        }
    }

    /**
     * Holds one descriptor's state: the flag chosen at open, the resolved local path, and the
     * virtual path used for later permission checks. The handle is opened in the constructor, so
     * creating an OpenFile already touches the disk.
     */
    inner class OpenFile(
        val flag: String,
        val localPath: String,
        val finFilePath: String
    ) {
        /**
         * Directories get no handle. Every flag except r opens in rw mode, which creates a missing
         * file, so open with w or wx on a new path creates the file here. r mode on a missing file
         * throws, and doOpen's catch turns that into a failure.
         */
        val file: RandomAccessFile? = if (File(localPath).isDirectory) null else {
            when (flag) {
                "a",
                "w",
                "a+",
                "as",
                "ax",
                "r+",
                "w+",
                "wx",
                "as+",
                "ax+",
                "wx+" -> RandomAccessFile(localPath, "rw")
                else -> RandomAccessFile(localPath, "r")
            }
        }
    }

    /**
     * Descriptor table shared by every fd-based call, keyed by the strings from randomFd; doOpen
     * adds entries and only doClose removes them, so an entry and its handle stay until close is
     * called.
     */
    private val openFiles = HashMap<String, OpenFile>()

    /** The events are the method names: the async forms answer through handle, the Sync forms at once. */
    override val supportedActions: Map<String, ApiEntry> by lazy {
        // Each callback method is wrapped in an ApiHandler that overrides only handle and forwards
        // event, data and callback unchanged.
        val async = mapOf<String, (String, JSONObject, ICallback) -> Unit>(
            "open" to ::open, "read" to ::read, "write" to ::write, "stat" to ::stat, "fstat" to ::fstat,
            "truncate" to ::truncate, "ftruncate" to ::ftruncate, "close" to ::close
        ).mapValues { (_, f) ->
            object : ApiHandler() {
                override fun handle(event: String, data: JSONObject, callback: ICallback) = f(event, data, callback)
            }
        }
        // The Sync forms override only handleSync and return the JSON text produced by the
        // matching method.
        val sync = mapOf<String, (String, JSONObject) -> String>(
            "openSync" to ::openSync, "readSync" to ::readSync, "writeSync" to ::writeSync,
            "statSync" to ::statSync, "fstatSync" to ::fstatSync, "truncateSync" to ::truncateSync,
            "ftruncateSync" to ::ftruncateSync, "closeSync" to ::closeSync
        ).mapValues { (_, f) ->
            object : ApiHandler() {
                override fun handleSync(event: String, data: JSONObject): String = f(event, data)
            }
        }
        // The two key sets do not overlap, so the merged map holds all 16 actions.
        async + sync
    }

    /**
     * Accepts the 11 flags that OpenFile opens read-write, plus r; any other value is rejected
     * before the path is resolved.
     */
    private fun isValidFlag(flag: String): Boolean {
        return when (flag) {
            "a",
            "r",
            "w",
            "a+",
            "as",
            "ax",
            "r+",
            "w+",
            "wx",
            "as+",
            "ax+",
            "wx+" -> true
            else -> false
        }
    }

    /**
     * The first four names are passed to Charset.forName as written, the four UTF-16 little-endian
     * aliases share UTF_16LE, and a null return makes doWrite fail with invalid coding.
     */
    private fun resolveCharset(encoding: String): Charset? {
        return when (encoding) {
            "latin1", "utf8", "ascii", "utf-8" -> Charset.forName(encoding)
            "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
            else -> null
        }
    }

    /**
     * Callers treat an empty result as a path they may not use and fail with permission denied or
     * no such file, depending on the call.
     */
    private fun resolveLocalPath(filePath: String): String {
        val config = host.appConfig
        return config.getLocalFileAbsolutePath(host.activity, filePath)
    }

    /**
     * The entry is removed before its handle is closed, so the descriptor is gone and the call
     * still succeeds even if close throws. A directory entry has no handle, so nothing is closed,
     * and an unknown or absent fd fails with bad file descriptor.
     */
    private fun doClose(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val openFile = openFiles.remove(fd)
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        } else {
            try {
                openFile.file?.close()
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }
        return Pair(true, apiOk(event))
    }

    /**
     * Stats the local path stored at open time rather than resolving the virtual path again; a
     * descriptor under any of the three roots is allowed.
     */
    private fun doFstat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val openFile = openFiles[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        } else {
            val finFilePath = openFile.finFilePath
            // The empty then-branch means only paths outside all three roots reach the denial.
            if (PathRules.isUserPath(finFilePath) ||
                PathRules.isTempPath(finFilePath) ||
                PathRules.isStorePath(finFilePath)) {
            } else {
                return Pair(false, apiFail(event, "permission denied"))
            }

            // buildStats rethrows Os.stat failures, so a file removed after open ends up here as a
            // failure that carries the exception message.
            try {
                return Pair(true, apiOk(event).apply {
                    putOpt("stats", buildStats(openFile.localPath))
                })
            } catch (t: Exception) {
                return Pair(false, apiFail(event, t.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Resizes through a fresh RandomAccessFile on the resolved path, not through the descriptor's
     * own handle. A missing length reads as 0 from optLong, which empties the file, and a length
     * past the end extends it, so a 4-byte file given length 10 becomes 10 bytes long.
     */
    private fun doFtruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val length = param.optLong("length")
        val openFile = openFiles[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        } else {
            if (length < 0) {
                return Pair(false, apiFail(event, "illegal length \"$length\""))
            }
            val finFilePath = openFile.finFilePath
            // Only descriptors opened under the usr root may be truncated, whatever flag they were
            // opened with.
            if (!PathRules.isUserPath(finFilePath)) {
                return Pair(false, apiFail(event, "permission denied, open $finFilePath"))
            }

            // The path is resolved again from the virtual path, so the checks below see the file
            // as it is now rather than as it was at open.
            val localPath = resolveLocalPath(finFilePath)
            if (localPath.isEmpty()) {
                return Pair(false, apiFail(event, "permission denied, open $finFilePath"))
            }
            val file = File(localPath)
            val parentFile = file.parentFile
            if (parentFile == null || !parentFile.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $finFilePath"))
            }
            if (!file.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $finFilePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open \"$finFilePath\""))
            }

            try {
                RandomAccessFile(file, "rw").use {
                    it.setLength(length)
                }
                return Pair(true, apiOk(event))
            } catch (t: Exception) {
                t.printStackTrace()
                if (t is IOException) {
                    // A full disk is reported with a fixed storage-limit message, and any other
                    // error passes its own message through.
                    if (t.message?.contains("No space left on device") == true) {
                        return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                    }
                }
                return Pair(false, apiFail(event, t.message ?: "Unknown error"))
            }
        }
    }

    /**
     * The whole body runs in one try, so I/O errors from emptying, creating or opening the file
     * become failures instead of escaping.
     */
    private fun doOpen(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        try {
            val filePath = param.optString("filePath")
            // A missing flag defaults to r.
            val flag = param.optString("flag", "r")
            // The empty then-branch lets only paths under usr, temp or store continue.
            if (PathRules.isUserPath(filePath) ||
                PathRules.isTempPath(filePath) ||
                PathRules.isStorePath(filePath)
            ) {
            } else {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            if (!isValidFlag(flag)) {
                return Pair(false, apiFail(event, "invalid flag \"$flag\""))
            }

            val localPath = resolveLocalPath(filePath)
            if (localPath.isEmpty()) {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            val file = File(localPath)
            val parentFile = file.parentFile
            // The parent directory must already exist, because open never creates directories.
            if (parentFile == null || !parentFile.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            when (flag) {
                "r", "r+" -> {
                    if (!file.exists()) {
                        return Pair(false, apiFail(event, "no such file or directory \"$filePath\""))
                    }
                }
                "w", "w+" -> {
                    // An existing file is emptied for w and w+ only under the usr root, and under
                    // temp or store its content is kept. A missing file is created later by the rw
                    // handle.
                    if (file.exists() && PathRules.isUserPath(filePath)) {
                        file.writeBytes(byteArrayOf())
                    }
                }
                "a", "a+", "as", "as+" -> {
                    // Append flags create the file up front, and the rw handle in OpenFile would
                    // create it as well.
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                }
                "ax", "wx", "ax+", "wx+" -> {
                    // Exclusive flags fail on an existing file; otherwise the rw handle in
                    // OpenFile creates it.
                    if (file.exists()) {
                        return Pair(false, apiFail(event, "file already exists, open \"$filePath\""))
                    }
                }
            }
            // New keys are drawn until one is unused, so two live descriptors never share a key.
            var fd = randomFd()
            while (openFiles.containsKey(fd)) {
                fd = randomFd()
            }
            // The handle opens here, after all checks. If construction throws, the put never runs,
            // so a failed open leaves no entry behind.
            openFiles[fd] = OpenFile(flag, localPath, filePath)
            return Pair(true, apiOk(event).apply {
                put("fd", fd)
            })
        } catch (t: Exception) {
            if (t is IOException) {
                if (t.message?.contains("No space left on device") == true) {
                    return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                }
            }
            return Pair(false, apiFail(event, t.message ?: "Unknown error"))
        }
    }

    /**
     * Fills a zeroed buffer of arrayBufferLength bytes at offset with up to length bytes from the
     * descriptor, then returns the whole buffer as base64 along with the count read. Example:
     * arrayBufferLength 8, offset 2 and length 3 on a file holding abc give bytesRead 3 and the
     * base64 of eight bytes, where only indices 2 to 4 hold abc.
     */
    private fun doRead(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val arrayBufferLength = param.optInt("arrayBufferLength")
        val offset = param.optInt("offset")
        val length = param.optInt("length")
        // optInt and optLong give 0 for absent keys, so a call carrying only fd takes the
        // zero-length branch and reports bytesRead 0.
        val position = param.optLong("position")
        val openFile = openFiles[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        } else {
            if (offset < 0) {
                return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
            }
            if (length < 0) {
                return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
            }
            if (position < 0) {
                return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
            }

            val finFilePath = openFile.finFilePath
            // The path is resolved again, so the directory check reflects the file as it is now.
            val localPath = resolveLocalPath(finFilePath)
            if (localPath.isEmpty()) {
                return Pair(false, apiFail(event, "permission denied"))
            }
            val file = File(localPath)
            val parentFile = file.parentFile
            if (parentFile == null || !parentFile.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, read $finFilePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, read \"$finFilePath\""))
            }

            // Reading is allowed for r and for all six plus flags, while a, w, as, ax and wx are
            // write-only.
            when (openFile.flag) {
                "a+", "ax+", "as+", "r+", "r", "w+", "wx+" -> {
                }
                else -> {
                    return Pair(false, apiFail(event, "operation not permitted, read"))
                }
            }

            if (arrayBufferLength < 0) {
                return Pair(false, apiFail(event, "The value of \"arrayBufferLength\" is out of range."))
            }
            // The sum is taken as a Long so that a large offset and length cannot wrap past Int
            // and slip through; offset 4 with length 8 against a buffer of 10 fails because 12
            // exceeds 10.
            if (offset.toLong() + length > arrayBufferLength) {
                return Pair(false, apiFail(event, "The value of \"length\" or \"offset\" is out of range."))
            }
            val arrayBuffer = ByteArray(arrayBufferLength)

            try {
                val res = apiOk(event)
                val randomAccessFile = openFile.file
                // A zero length returns the zeroed buffer without touching the file or moving its
                // pointer.
                if (length == 0) {
                    res.putOpt("bytesRead", 0)
                    res.putOpt(
                        "base64",
                        Base64.encodeToString(arrayBuffer, Base64.NO_WRAP)
                    )
                } else {
                    // Without a position key, the read continues from the handle's current
                    // pointer, which earlier reads and writes on the same descriptor have moved.
                    if (param.has("position") && randomAccessFile != null) {
                        randomAccessFile.seek(position)
                    }
                    // A missing handle and end of file both yield -1, which is reported as 0 bytes
                    // read.
                    val bytesRead = randomAccessFile?.read(arrayBuffer, offset, length) ?: -1
                    res.putOpt("bytesRead", if (bytesRead == -1) 0 else bytesRead)
                    res.putOpt(
                        "base64",
                        Base64.encodeToString(arrayBuffer, Base64.NO_WRAP)
                    )
                }
                return Pair(true, res)
            } catch (t: Exception) {
                t.printStackTrace()
                // Read errors are reported without a message, unlike most other failure paths
                // here.
                return Pair(false, apiFail(event))
            }
        }
    }

    /**
     * The stats field holds an array of path and stats pairs for a recursive directory stat, and a
     * single stats object otherwise.
     */
    private fun doStat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val recursiveString = param.optString("recursive", "")
            val recursive =
            if (recursiveString == "false" || recursiveString == "null" || recursiveString.isEmpty()) {
                false
            } else {
                true
            }

        // A non-null packaged result is returned as it is, and the local file system is not
        // consulted.
        statPackagedFile(event, path, recursive)?.let {
            return Pair(true, it)
        }

        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }

        // This also covers buildStats rethrowing for the root or for any file inside it, so one
        // unreadable file fails the whole call.
        try {
        return Pair(true, apiOk(event).apply {
            // A recursive stat lists the directory itself as / followed by one entry per regular
            // file beneath it, and subdirectories get no entries of their own, unlike in the
            // packaged tree. A recursive stat of a plain file falls through to the single-object
            // branch.
            if (recursive && file.isDirectory) {
                val array = JSONArray()
                val rootEntry = JSONObject().apply {
                    put("path", "/")
                    put("stats", buildStats(localPath))
                }
                array.put(rootEntry)
                collectStats(file, localPath).let {
                    for (i in 0 until it.length()) {
                        array.put(it.get(i))
                    }
                }
                putOpt("stats", array)
            } else {
                putOpt("stats", buildStats(localPath))
            }
        })
        } catch (t: Exception) {
            return Pair(false, apiFail(event, t.message ?: "Unknown error"))
        }
    }

    /**
     * Performs the same checks and resize as doFtruncate, but on a path given directly, so no
     * descriptor is needed; the length is checked before the path.
     */
    private fun doTruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val length = param.optLong("length")
        if (length < 0) {
            return Pair(false, apiFail(event, "illegal length \"$length\""))
        }
        if (!PathRules.isUserPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val file = File(localPath)
        val parentFile = file.parentFile
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open \"$filePath\""))
        }

        try {
            // A fresh handle, closed by use; setLength cuts or extends the file to exactly length
            // bytes.
            RandomAccessFile(file, "rw").use {
                it.setLength(length)
            }
            return Pair(true, apiOk(event))
        } catch (t: Exception) {
            t.printStackTrace()
            if (t is IOException) {
                if (t.message?.contains("No space left on device") == true) {
                    return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                }
            }
            return Pair(false, apiFail(event, t.message ?: "Unknown error"))
        }
    }

    /**
     * Converts data to bytes according to encoding, then writes all of them at the descriptor's
     * position. offset and length trim the bytes only for the binary encoding; for the other
     * encodings they are only range-checked.
     */
    private fun doWrite(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val data = param.optString("data")
        val offset = param.optLong("offset")
        val length = param.optLong("length")
        val encoding = param.optString("encoding")
        val position = param.optLong("position")
        val openFile = openFiles[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        } else {
            if (offset < 0) {
                return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
            }
            if (length < 0) {
                return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
            }
            if (position < 0) {
                return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
            }

            val finFilePath = openFile.finFilePath
            // Writes are limited to descriptors under the usr root, even when the flag allows
            // writing.
            if (!PathRules.isUserPath(finFilePath)) {
                return Pair(false, apiFail(event, "permission denied"))
            }
            val localPath = resolveLocalPath(finFilePath)
            if (localPath.isEmpty()) {
                return Pair(false, apiFail(event, "permission denied"))
            }
            val file = File(localPath)
            val parentFile = file.parentFile
            if (parentFile == null || !parentFile.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, write $finFilePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, write \"$finFilePath\""))
            }

            var fileWriteData: ByteArray
            // An absent encoding matches no case here or in resolveCharset, so it fails with
            // invalid coding.
            when (encoding) {
                "hex" -> {
                    fileWriteData = Base64Utils.hexToBytes(data)
                }
                "base64" -> {
                    fileWriteData = Base64.decode(data, Base64.NO_WRAP)
                }
                "binary" -> {
                    // Binary data arrives base64-encoded and is then sliced. With 10 decoded
                    // bytes, offset 2 and length 5 keep bytes 2 to 6, length 9 fails because only
                    // 8 remain, length 0 keeps everything from the offset on, and offset 10 or
                    // more fails.
                    val byteArray = Base64.decode(data, Base64.NO_WRAP)
                    if (byteArray.size <= offset) {
                        return Pair(false, apiFail(event, "the value of \"offset\" is out of range"))
                    }
                    fileWriteData = if (length > 0 && byteArray.size - offset < length) {
                        return Pair(false, apiFail(event, "the value of \"length\" is out of range"))
                    } else if (length > 0) {
                        byteArray.drop(offset.toInt()).take(length.toInt()).toByteArray()
                    } else {
                        byteArray.drop(offset.toInt()).toByteArray()
                    }
                }
                else -> {
                    val charset = resolveCharset(encoding)
                    if (charset != null) {
                        fileWriteData = data.toByteArray(charset)
                    } else {
                        return Pair(false, apiFail(event, "invalid coding " + encoding))
                    }
                }
            }

            // The flag is checked only after decoding, so an invalid encoding is reported before a
            // read-only descriptor is. Only r is rejected, since OpenFile opened every other flag
            // read-write.
            when (openFile.flag) {
                "r" -> {
                    return Pair(false, apiFail(event, "operation not permitted, write"))
                }
                else -> {
                }
            }

            try {
                val randomAccessFile = openFile.file
                // Append flags always seek to the current file length and ignore position, so each
                // write lands at the end even if reads moved the pointer. Other flags seek only
                // when position is present and otherwise continue from where earlier calls left
                // the pointer.
                if (openFile.flag.startsWith("a")) {
                    randomAccessFile?.seek(file.length())
                } else if (param.has("position")) {
                    randomAccessFile?.seek(position)
                }
                randomAccessFile?.write(fileWriteData)
                val res = apiOk(event)
                // bytesWritten is the size of the converted data, not a count returned by the
                // write.
                res.putOpt("bytesWritten", fileWriteData.size)
                return Pair(true, res)
            } catch (t: Exception) {
                t.printStackTrace()
                return Pair(false, apiFail(event))
            }
        }
    }

    /**
     * Each callback form runs its do* method and sends the JSON to onSuccess or onFail according
     * to the paired flag; read, stat, truncate, write, ftruncate, close and fstat below follow the
     * same shape.
     */
    fun open(event: String, param: JSONObject, callback: ICallback) {
        val result = doOpen(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun read(event: String, param: JSONObject, callback: ICallback) {
        val result = doRead(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun stat(event: String, param: JSONObject, callback: ICallback) {
        val result = doStat(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun truncate(event: String, param: JSONObject, callback: ICallback) {
        val result = doTruncate(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun write(event: String, param: JSONObject, callback: ICallback) {
        val result = doWrite(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun ftruncate(event: String, param: JSONObject, callback: ICallback) {
        val result = doFtruncate(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Builds a 16-character key from letters and digits using kotlin.random.Random; uniqueness is
     * left to the loop in doOpen.
     */
    private fun randomFd(): String {
        val sb = StringBuilder()
        val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        for (i in 0..15) {
            sb.append(chars[Random.nextInt(0, chars.length - 1)])
        }
        return sb.toString()
    }

    /**
     * On success, fd is renamed to data; a failure result carries no fd and is returned unchanged.
     */
    fun openSync(event: String, param: JSONObject): String {
        val result = doOpen(event, param)
        return result.second.apply {
            if (has("fd")) {
                put("data", optString("fd"))
                remove("fd")
            }
        }.toString()
    }

    fun readSync(event: String, param: JSONObject): String {
        val result = doRead(event, param)
        // Builds a new object holding errMsg and, when bytesRead exists, a data object with
        // bytesRead and base64. doRead always sets those two keys together, so data holds both or
        // neither.
        return result.second.run {
            JSONObject().apply {
                put("errMsg", this@run.opt("errMsg"))
                val data = JSONObject().apply {
                    if (this@run.has("bytesRead")) {
                        put("bytesRead", this@run.opt("bytesRead"))
                    }
                    if (this@run.has("bytesRead")) {
                        put("base64", this@run.opt("base64"))
                    }
                }
                if (!data.isNullOrEmpty()) {
                    put("data", data)
                }
            }.toString()
        }
    }

    /**
     * Moves stats to data with its shape kept, which is an array for a recursive directory and an
     * object otherwise.
     */
    fun statSync(event: String, param: JSONObject): String {
        val result = doStat(event, param)
        return result.second.apply {
            if (has("stats")) {
                put("data", opt("stats"))
                remove("stats")
            }
        }.toString()
    }

    fun truncateSync(event: String, param: JSONObject): String {
        return doTruncate(event, param).second.toString()
    }

    /**
     * errMsg goes to a new top-level object and every other key of the result, such as
     * bytesWritten, is nested under data; the remove modifies the result object itself.
     */
    fun writeSync(event: String, param: JSONObject): String {
        val result = doWrite(event, param)
        return result.second.run {
            JSONObject().apply {
                put("errMsg", this@run.opt("errMsg"))
                this@run.remove("errMsg")
                if (!this@run.isNullOrEmpty()) {
                    put("data", this@run)
                }
            }.toString()
        }
    }

    fun ftruncateSync(event: String, param: JSONObject): String {
        return doFtruncate(event, param).second.toString()
    }

    fun close(event: String, param: JSONObject, callback: ICallback) {
        val result = doClose(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun fstat(event: String, param: JSONObject, callback: ICallback) {
        val result = doFstat(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun closeSync(event: String, param: JSONObject): String {
        return doClose(event, param).second.toString()
    }

    /**
     * Same reshaping as statSync, applied to the single stats object built from the descriptor's
     * local path.
     */
    fun fstatSync(event: String, param: JSONObject): String {
        return doFstat(event, param).second.apply {
            if (has("stats")) {
                put("data", opt("stats"))
                remove("stats")
            }
        }.toString()
    }

    /**
     * mode, size and both times come from Os.stat, with times in whole seconds, while isFile and
     * isDirectory come from java.io.File. Failures are logged and rethrown so that each caller's
     * catch reports them.
     */
    private fun buildStats(path: String): JSONObject {
        return JSONObject().apply {
            try {
                val stat = Os.stat(path)
                putOpt("mode", stat.st_mode)
                putOpt("size", stat.st_size)
                putOpt("lastAccessedTime", stat.st_atime)
                putOpt("lastModifiedTime", stat.st_mtime)
                val file = File(path)
                putOpt("isFile", file.isFile)
                putOpt("isDirectory", file.isDirectory)
            } catch (t: Exception) {
                t.printStackTrace()
                throw t
            }
        }
    }

    /**
     * Builds stats from the packaged file tree; null means the path is not packaged or something
     * failed, and doStat then falls back to local files. Times come from the unzipped file's
     * lastModified, converted to seconds, so 5123 ms becomes 5.
     */
    private fun statPackagedFile(event: String, fullPath: String, recursive: Boolean): JSONObject? {
        return try {
            // The tree string is fetched before the zip entry check but parsed as JSON only once
            // an unzipped path exists.
            val fileTreeString = getFileTreeString(host, fullPath)
            val minAppPath = getMiniAppZipEntryName(host.activity, fullPath, host.appConfig)
            if (minAppPath == null) {
                null
            } else {
                val unzippedPath = getUnzippedFilePath(host, minAppPath)
                if (unzippedPath == null) {
                    null
                } else {
                    val lastModified = File(unzippedPath).lastModified() / 1000
                    apiOk(event).apply {
                        val fileTreeJson = JSONObject(fileTreeString)
                        // A node with files is a directory. A recursive stat returns the whole
                        // tree from StatsTreeBuilder, and the labeled return skips the
                        // single-directory stats below.
                        if (fileTreeJson.has("files")) {
                            if (recursive) {
                                putOpt("stats", StatsTreeBuilder.buildStatsTree(fileTreeJson, lastModified))
                                return@statPackagedFile this
                            }

                            putOpt("stats", JSONObject().apply {
                                // Fixed mode constant, the same one StatsTreeBuilder gives
                                // directories; directory size is always 0.
                                putOpt("mode", 16676)
                                putOpt("size", 0)
                                putOpt("lastAccessedTime", lastModified)
                                putOpt("lastModifiedTime", lastModified)
                                putOpt("isFile", false)
                                putOpt("isDirectory", true)
                            })
                        } else {
                            putOpt("stats", JSONObject().apply {
                                // Fixed file mode shared with StatsTreeBuilder. The size is copied
                                // from the tree node as it is, and putOpt leaves it out when the
                                // node has none.
                                putOpt("mode", 33060)
                                putOpt("size", fileTreeJson.opt("size"))
                                putOpt("lastAccessedTime", lastModified)
                                putOpt("lastModifiedTime", lastModified)
                                putOpt("isFile", true)
                                putOpt("isDirectory", false)
                            })
                        }
                    }
                }
            }
        } catch (t: Exception) {
            // Any exception, including malformed tree JSON, is treated as not packaged rather than
            // as a failure.
            null
        }
    }

    /**
     * 递归收集目录下所有文件的stats数据
     */
    private fun collectStats(file: File, rootPath: String): JSONArray {
        val array = JSONArray()
        if (file.isDirectory) {
            // listFiles returns null when the directory cannot be listed, which yields no entries
            // for that directory rather than an error.
            val files = file.listFiles()
            if (files != null) {
                for (f in files) {
                    val childStats = collectStats(f, rootPath)
                    for (i in 0 until childStats.length()) {
                        array.put(childStats.get(i))
                    }
                }
            }
        } else {
            // 构建相对路径
            val absolutePath = file.absolutePath
            val relativePath = absolutePath.substring(rootPath.length + 1)
            val statPath = if (relativePath.startsWith("/")) relativePath else "/$relativePath"
            
            // 为单个文件构建StatInfo
            val fileStats = buildStats(absolutePath)
            val entry = JSONObject().apply {
                put("path", statPath)
                put("stats", fileStats)
            }
            array.put(entry)
        }
        return array
    }

    /**
     * StatsTreeBuilder - 递归构建StatInfo对象
     * 用于从文件树JSON构建StatInfo数组
     */
    private object StatsTreeBuilder {
        /**
         * 构建StatInfo树
         * @param tree 文件树JSON对象，包含 "files" 字段表示目录，"size" 字段表示文件大小
         * @param lastModified 最后修改时间戳（秒）
         * @return StatInfo的JSONArray
         */
        fun buildStatsTree(tree: JSONObject, lastModified: Long): JSONArray {
            // Entries are added in preorder, each directory before its children. A tree whose
            // files are a (size 3) and d holding b (size 1) yields /, /a, /d and /d/b, with
            // sibling order taken from keys().
            val result = JSONArray()
            
            // Local function that shares result and lastModified; each level appends /name to the
            // path, so recursion depth equals the depth of the tree.
            fun collectTree(path: String, treeNode: JSONObject) {
                if (treeNode.has("files")) {
                    // 这是一个目录
                    val rootStat = JSONObject().apply {
                        put("mode", 16676)
                        put("size", 0)
                        put("lastAccessedTime", lastModified)
                        put("lastModifiedTime", lastModified)
                        put("isFile", false)
                        put("isDirectory", true)
                    }
                    result.put(JSONObject().apply {
                        put("path", path)
                        put("stats", rootStat)
                    })
                    
                    // 递归处理子文件和目录
                    val files = treeNode.getJSONObject("files")
                    val keys = files.keys()
                    while (keys.hasNext()) {
                        val childName = keys.next()
                        val childPath = "$path/$childName"
                        // A child that is not a JSON object throws here; statPackagedFile's catch
                        // then returns null and the stat falls back to local files.
                        val childNode = files.getJSONObject(childName)
                        collectTree(childPath, childNode)
                    }
                } else {
                    // 这是一个文件
                    val fileStat = JSONObject().apply {
                        put("mode", 33060)
                        // getInt throws for a file node without a numeric size, with the same
                        // fallback through statPackagedFile.
                        put("size", treeNode.getInt("size"))
                        put("lastAccessedTime", lastModified)
                        put("lastModifiedTime", lastModified)
                        put("isFile", true)
                        put("isDirectory", false)
                    }
                    result.put(JSONObject().apply {
                        put("path", path)
                        put("stats", fileStat)
                    })
                }
            }
            
            // 从根目录开始构建
            val rootStat = JSONObject().apply {
                put("mode", 16676)
                put("size", 0)
                put("lastAccessedTime", lastModified)
                put("lastModifiedTime", lastModified)
                put("isFile", false)
                put("isDirectory", true)
            }
            // The root entry is built here rather than by collectTree, because collectTree appends
            // /name to its path, and starting it at / would produce //name for the root's
            // children.
            result.put(JSONObject().apply {
                put("path", "/")
                put("stats", rootStat)
            })
            
            // 处理根目录的子文件和目录
            val rootFiles = tree.getJSONObject("files")
            val rootKeys = rootFiles.keys()
            while (rootKeys.hasNext()) {
                val childName = rootKeys.next()
                val childPath = "/$childName"
                val childNode = rootFiles.getJSONObject(childName)
                collectTree(childPath, childNode)
            }
            
            return result
        }
    }
}
