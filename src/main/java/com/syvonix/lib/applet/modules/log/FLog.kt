/*
 * Sends the library's log calls to one pluggable writer chosen at startup, and manages the log
 * files on disk. init fills the single shared FLogConfig and picks the writer. It loads another
 * IFLog implementation by class name and falls back to FLogImpl if that class can't be created or
 * reports a failed start. Each level method checks the enable flag and the level, lets LogDelegate
 * claim the message first, and otherwise hands it to the writer with a prefixed tag. The export,
 * list and zip helpers read the configured log directory and select files by name prefix.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log_delegate.LogDelegate
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FLog {
    /**
     * Added only to tags sent to the writer; for example, tag "download" becomes
     * "miniprogram:download", while LogDelegate receives the bare tag.
     */
    private const val TAG_PREFIX = "miniprogram"
    /**
     * Name prefix of main-process log files. It is the default export prefix, and getLogFiles
     * always includes these files.
     */
    private const val MAIN_PROCESS_PREFIX = "mainProcess"
    private const val LOG_DIR = "fino_log"
    /**
     * Single mutable instance that init and updateLogConfig overwrite field by field, and that is
     * handed to the writer.
     */
    private var fLogConfig = FLogConfig()
    /**
     * Stays null until init, so any message that passes the checks before then is dropped.
     */
    private var delegate: IFLog? = null

    /**
     * Read from the current config on each call, so updateLogConfig takes effect on the next
     * message.
     */
    val isEnableLog: Boolean
        get() {
            return fLogConfig.enableLog
        }
    val logLevel: XLogLevel
        get() {
            return fLogConfig.logLevel
        }

    /**
     * A message is written only if logging is enabled and the configured level is at or below
     * DEBUG. With the default LEVEL_NONE and enableLog false, nothing is written before init.
     */
    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String?, tr: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_DEBUG) {
            val finalMsg = getMsg(msg, tr)
            // When LogDelegate reports the message as handled, it does not also reach the writer.
            if (!LogDelegate.handleLog("D", tag, finalMsg)) {
                delegate?.d("$TAG_PREFIX:$tag", finalMsg)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, tr: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_ERROR) {
            val finalMsg = getMsg(msg, tr)
            if (!LogDelegate.handleLog("E", tag, finalMsg)) {
                delegate?.e("$TAG_PREFIX:$tag", finalMsg)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String?, tr: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_INFO) {
            val finalMsg = getMsg(msg, tr)
            if (!LogDelegate.handleLog("I", tag, finalMsg)) {
                delegate?.i("$TAG_PREFIX:$tag", finalMsg)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, msg: String?, tr: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_VERBOSE) {
            val finalMsg = getMsg(msg, tr)
            if (!LogDelegate.handleLog("V", tag, finalMsg)) {
                delegate?.v("$TAG_PREFIX:$tag", finalMsg)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String?, tr: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_WARNING) {
            val finalMsg = getMsg(msg, tr)
            if (!LogDelegate.handleLog("W", tag, finalMsg)) {
                delegate?.w("$TAG_PREFIX:$tag", finalMsg)
            }
        }
    }

    /**
     * A null message becomes "". With a throwable, the message, a newline and the stack trace are
     * joined, so a network failure produces the message followed by a bare newline.
     */
    private fun getMsg(msg: String?, tr: Throwable? = null): String {
        return if (tr == null) {
            msg?.toString() ?: ""
        } else {
            val sb = StringBuilder()
            sb.append(msg?.toString() ?: "").append("\n").append(getStackTraceString(tr))
            sb.toString()
        }
    }

    private fun getStackTraceString(tr: Throwable?): String {
        if (tr == null) {
            return ""
        } else {
            // Network failures are logged without a stack trace
            var t: Throwable? = tr
            // The whole cause chain is walked, so an UnknownHostException wrapped in another
            // exception also suppresses the trace.
            while (t != null) {
                if (t is UnknownHostException) {
                    return ""
                }
                t = t.cause
            }

            val sw = StringWriter()
            val pw = PrintWriter(sw)
            tr.printStackTrace(pw)
            pw.flush()
            return sw.toString()
        }
    }

    /**
     * Returns false and shows a toast when the log directory is unset or missing, or when
     * exportDir is a file. Any exception returns false without a toast, and files copied before it
     * stay in exportDir.
     */
    internal fun exportLogFile(context: Context, purePrefix: String? = null, date: Date? = null, exportDir: File): Boolean {
        try {
            val logDirPath = fLogConfig.logPath
            if (logDirPath.isNullOrEmpty()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.fin_applet_log_dir_err),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            val logDir = File(logDirPath)
            if (!logDir.exists() || logDir.isFile) {
                Toast.makeText(
                    context,
                    context.getString(R.string.fin_applet_log_dir_err),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            if (!exportDir.exists()) {
                // The result of mkdirs is not checked.
                exportDir.mkdirs()
            }
            if (exportDir.isFile) {
                Toast.makeText(
                    context,
                    context.getString(R.string.fin_applet_output_dir_err),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            var isSuccess = false
            // A null or empty prefix selects main-process logs.
            val prefix = if (purePrefix.isNullOrEmpty()) MAIN_PROCESS_PREFIX else purePrefix
            if (date != null) {
                // With a date, only the one file named prefix, underscore, the eight-digit
                // yyyyMMdd day and ".xlog" is copied. If that file is missing, the result is
                // false.
                val dateStr = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(date)
                val logFile = File(logDir, "${prefix}_$dateStr.xlog")
                if (logFile.exists()) {
                    val outFile = File(exportDir, logFile.name)
                    // copyTo without overwrite throws when the target exists, so the old copy is
                    // removed first.
                    if (outFile.exists()) {
                        outFile.delete()
                    }
                    logFile.copyTo(outFile)
                    isSuccess = true
                }
            } else {
                // Without a date, every file whose name starts with prefix (case-sensitive) is
                // copied, and success means at least one matched.
                val array = logDir.listFiles { pathname ->
                    pathname.name.startsWith(prefix, false)
                } ?: emptyArray()
                if (array.isNotEmpty()) {
                    array.forEach { logFile ->
                        val outFile = File(exportDir, logFile.name)
                        if (outFile.exists()) {
                            outFile.delete()
                        }
                        logFile.copyTo(outFile)
                    }
                    isSuccess = true
                }
            }
            return isSuccess
        } catch (t: Exception) {
           return false
        }
    }

    /**
     * Returns null when the log directory is unset, missing or a file, or when listing throws.
     * Otherwise it returns the listed array, which may be empty.
     */
    internal fun getLogFiles(appId: String? = null): Array<File>? {
        val uploadFiles: Array<File>?
        try {
            val logDirPath = fLogConfig.logPath
            if (logDirPath.isNullOrEmpty()) {
                return null
            }
            val logDir = File(logDirPath)
            uploadFiles = if (!logDir.exists() || logDir.isFile) {
                return null
            } else {
                logDir.listFiles { pathname ->
                    if (appId.isNullOrEmpty() || !pathname.name.startsWith(appId, false)) {
                        pathname.name.startsWith(MAIN_PROCESS_PREFIX, false)
                    } else true
                }
            }
        } catch (t: Exception) {
            return null
        }
        return uploadFiles
    }

    /**
     * Copies settings from finAppConfig into the shared config before creating the writer, because
     * the writer's init receives that config.
     */
    internal fun init(context: Context, appId: String?, finAppConfig: FinAppConfig) {
        fLogConfig.apply {
            this.appId = appId
            enableLog = finAppConfig.isEnableLog
            enableXLogConsole = finAppConfig.isEnableXLogConsole
            logLevel = finAppConfig.logLevel

            val finalLogPath = finAppConfig.xLogDir
            // An unset xLogDir falls back to fino_log under the app's files directory.
            logPath = if (finalLogPath.isNullOrEmpty()) {
                File(context.filesDir, LOG_DIR).absolutePath
            } else {
                finalLogPath
            }
            logMaxAliveSec = finAppConfig.logMaxAliveSec
        }
        // The writer is picked only once. Later init calls reuse it and call its init again with
        // the new config.
        if (delegate == null) {
            delegate = try {
                // Any exception, including a failed cast to IFLog, falls back to FLogImpl.
                Class.forName("com.syvonix.mop.xlog.FLogXLogImpl").newInstance() as IFLog
            } catch (e: Exception) {
                FLogImpl()
            }
        }
        var isInitSuccess = false
        delegate?.let {
            isInitSuccess = it.init(context.applicationContext, fLogConfig)
        }
        // Fall back to the plain logcat implementation when xlog fails to start
        if (delegate !is FLogImpl && !isInitSuccess) {
            delegate = FLogImpl()
            delegate?.init(context.applicationContext, fLogConfig)
            // The warning passes through w, so it is written only if logging is enabled at WARNING
            // level or lower.
            w("Flog", context.getString(R.string.fin_xlog_downgrade))
        }
    }

    /**
     * Replaces every setting except appId. logMaxAliveSec is in seconds.
     */
    internal fun updateLogConfig(context: Context, isEnableLog: Boolean, enableXLogConsole: Boolean, logLevel: XLogLevel,
                                 logDir: File, logMaxAliveSec: Long/*s*/) {
        fLogConfig.apply {
            this.enableLog = isEnableLog
            this.enableXLogConsole = enableXLogConsole

            logLevel.let {
                this.logLevel = it
            }

            logPath = logDir.absolutePath

            this.logMaxAliveSec = logMaxAliveSec
        }
        // Before init there is no writer, so only the shared config changes.
        delegate?.updateConfig(context, fLogConfig)
    }

    /**
     * Zips the same files getLogFiles selects. No matching files, or any exception, gives false;
     * otherwise the result of FileUtils2.zipFiles is returned.
     */
    internal fun zipCurrentAppLogFile(appId: String? = null, uploadZipFile: File): Boolean {
        try {
            val uploadFiles = getLogFiles(appId)
            if (uploadFiles.isNullOrEmpty()) {
                return false
            }
            return FileUtils2.zipFiles(uploadZipFile, uploadFiles)
        } catch (t: Exception) {
            return false
        }
    }
}
