/*
 * init stores the config, makes sure the log directory exists and deletes expired .xlog files. The
 * five level methods all pass through one synchronized write, which echoes to logcat when enabled
 * and appends a timestamped line to that day's file. updateConfig swaps the config without
 * creating the directory or pruning, so a changed logPath is used as it stands from the next write
 * on.
 */
package com.syvonix.mop.xlog

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.modules.log.FLogConfig
import com.syvonix.lib.applet.modules.log.IFLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The file log FLog loads by name: each line goes to "<appId or mainProcess>_<yyyyMMdd>.xlog" in
 * the configured log directory, and to logcat too while the console is on. Files older than
 * logMaxAliveSec are removed at init. Level filtering happens in FLog.
 */
class FLogXLogImpl : IFLog {
    private var config = FLogConfig()

    override fun d(tag: String, msg: String?) = write('D', tag, msg)

    override fun e(tag: String, msg: String?) = write('E', tag, msg)

    override fun i(tag: String, msg: String?) = write('I', tag, msg)

    override fun v(tag: String, msg: String?) = write('V', tag, msg)

    override fun w(tag: String, msg: String?) = write('W', tag, msg)

    override fun init(context: Context, fLogConfig: FLogConfig): Boolean {
        // The config is kept even when init then returns false, so the console echo still follows
        // it.
        config = fLogConfig
        val dir = File(fLogConfig.logPath ?: return false)
        if (!dir.isDirectory && !dir.mkdirs()) return false
        if (fLogConfig.logMaxAliveSec > 0) {
            // logMaxAliveSec is in seconds. For example, 86400 removes .xlog files last modified
            // over a day before init, while 0 or less keeps them all.
            val oldest = System.currentTimeMillis() - fLogConfig.logMaxAliveSec * 1000
            dir.listFiles { f -> f.name.endsWith(".xlog") && f.lastModified() < oldest }?.forEach { it.delete() }
        }
        return true
    }

    override fun updateConfig(context: Context, fLogConfig: FLogConfig) {
        config = fLogConfig
    }

    /**
     * Synchronized, so lines from different threads are appended to the file one at a time through
     * this instance.
     */
    @Synchronized
    private fun write(level: Char, tag: String, msg: String?) {
        // Null or empty messages are dropped before the console echo as well.
        if (msg.isNullOrEmpty()) return
        // priorities holds exactly the five level characters used above, so getValue finds each
        // one.
        if (config.enableXLogConsole) Log.println(priorities.getValue(level), tag, msg)
        val dir = config.logPath ?: return
        val now = Date()
        // A null or empty appId writes to mainProcess_<yyyyMMdd>.xlog. The date in the file name
        // starts a new file each day.
        val prefix = config.appId.takeUnless { it.isNullOrEmpty() } ?: "mainProcess"
        val file = File(dir, "${prefix}_${SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now)}.xlog")
        try {
            // Each line looks like [E][yyyy-MM-dd HH:mm:ss.SSS][Tag] message.
            file.appendText("[$level][${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(now)}][$tag] $msg\n")
        } catch (e: Exception) {
            // A failed append goes only to logcat. The line is lost and the caller is not told.
            Log.w("FLogXLogImpl", "write log failed", e)
        }
    }

    private companion object {
        val priorities = mapOf('V' to Log.VERBOSE, 'D' to Log.DEBUG, 'I' to Log.INFO, 'W' to Log.WARN, 'E' to Log.ERROR)
    }
}
