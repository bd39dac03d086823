package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appid.AppIdUtils
import com.syvonix.lib.applet.subpackage.PackageManager2
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

/**
 * An applet's own files: its sources, the stream-load dir of ftpkg applets (StorageUtil's
 * "<appId>_stream", each package in its own dir, the framework files beside framework.js) and the
 * sources of encrypted applets, whose scripts are stored AES-encrypted (AppIdUtils.decrypt) under
 * the package key.
 */
object FileUtils {

    /** A local applet's sources lie under framework version "0.0.0" when it names none. */
    fun getSourceFile(host: Host, path: String): File {
        val info = host.finAppInfo
        val sourceDir = StorageUtil.getMiniAppSourceDir(
            host.activity, info.finStoreConfig.storeName, info.frameworkVersion.ifEmpty { "0.0.0" }, info.appId
        )
        return File(sourceDir, path.removePrefix("/"))
    }

    /** An ftpkg applet whose stream-load dir is there loads its framework and packages from it. */
    fun isStreamLoadEnabled(info: FinAppInfo, context: Context): Boolean =
        !info.ftpkgUrl.isNullOrEmpty() && streamLoadDir(context, info).isDirectory

    /**
     * Serves a file under the framework dir from the same place in the stream-load dir; null
     * (load as usual) when the stream dir lacks it.
     */
    fun getStreamLoadFrameworkResource(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        val relative = relativePath(url, appConfig.getFrameworkDir(context).absolutePath)
        val streamDir = appConfig.getStreamLoadFrameworkFile(context).parentFile
        val file = File(streamDir, relative)
        return if (file.isFile) response(file.absolutePath, file.readBytes()) else null
    }

    /** The framework file at path, from the stream-load dir when stream loading is on; null when missing. */
    fun readFrameworkFile(context: Context, info: FinAppInfo, path: String): ByteArray? {
        val dir = if (isStreamLoadEnabled(info, context)) {
            streamLoadDir(context, info)
        } else {
            StorageUtil.getFrameworkDir(context, info.finStoreConfig.storeName, info.frameworkVersion)
        }
        val file = File(dir, path)
        return if (file.isFile) file.readBytes() else null
    }

    /**
     * A game's source file, else the same file of its package in the stream-load dir: a
     * package's stream dir holds what its root holds in the source dir.
     */
    fun loadMiniAppResource(host: Host, url: String, appConfig: AppConfig): WebResourceResponse? {
        val relative = relativePath(url, appConfig.getMiniAppSourcePath(host.activity))
        val sourceFile = File(appConfig.getMiniAppSourcePath(host.activity), relative)
        val file = if (sourceFile.isFile) sourceFile else streamPackageFile(host, relative)
        return if (file.isFile) response(file.absolutePath, file.readBytes()) else null
    }

    /** Copies a game's entry file (game.js, game.json) from its stream package into the source dir. */
    fun copyToGameDir(host: Host, name: String) {
        val source = streamPackageFile(host, name)
        if (source.isFile) {
            source.copyTo(File(host.appConfig.getMiniAppSourcePath(host.activity), name), true)
        }
    }

    fun deleteAppFile(host: Host, name: String): Boolean =
        File(host.appConfig.getMiniAppSourcePath(host.activity), name).delete()

    /** Copies the host's asset of that name into the applet's source dir; false when it has none. */
    fun copyAssetFile(host: Host, name: String): Boolean = try {
        FileUtils2.copyStreamToFile(
            host.activity.assets.open(name),
            File(host.appConfig.getMiniAppSourcePath(host.activity), name).absolutePath
        )
    } catch (e: IOException) {
        false
    }

    /**
     * The source file at path under dir, its scripts decrypted; null when it is missing or does
     * not decrypt.
     */
    fun readEncryptedSourceFile(host: Host?, path: String, dir: String): ByteArray? {
        val file = File(dir, relativePath(path, dir))
        if (!file.isFile) {
            return null
        }
        val bytes = file.readBytes()
        if (!file.name.endsWith(".js")) {
            return bytes
        }
        return try {
            AppIdUtils.decrypt(
                bytes, PackageManager2.SubpackageCompletionCounter.getDecryptKey()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getEncryptedSourceResource(host: Host, url: String, appConfig: AppConfig): WebResourceResponse? {
        val dir = appConfig.getMiniAppSourcePath(host.activity)
        val bytes = readEncryptedSourceFile(host, url, dir) ?: return null
        return response(url, bytes)
    }

    private fun streamLoadDir(context: Context, info: FinAppInfo): File = StorageUtil.getStreamLoadDir(
        context, info.finStoreConfig.storeName, info.frameworkVersion.ifEmpty { "0.0.0" }, info.appId
    )

    /** The package whose root starts the path, else the main package. */
    private fun streamPackageFile(host: Host, relative: String): File {
        val packageManager = host.finContext.packageManager
        host.finAppInfo.packages?.forEach { pack ->
            val root = pack?.root?.trimEnd('/').orEmpty()
            if (root.isNotEmpty() && relative.startsWith("$root/")) {
                return File(packageManager.getPackageFile(pack.name), relative.removePrefix("$root/"))
            }
        }
        return File(packageManager.getPackageFile("__APP__"), relative)
    }

    /** The url's path below dir, without scheme, query or leading "/". */
    private fun relativePath(url: String, dir: String): String =
        url.removePrefix("file://").substringBefore('?').substringBefore('#')
            .removePrefix(dir).removePrefix("/")

    private fun response(path: String, bytes: ByteArray): WebResourceResponse =
        WebResourceResponse(
            FileUtils2.getMimeType(path.substringBefore('?')) ?: "text/plain", "UTF-8",
            ByteArrayInputStream(bytes)
        )
}
