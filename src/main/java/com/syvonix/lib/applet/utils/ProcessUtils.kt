/*
 * Tells whether the current process is the app's main one by comparing its name with the package
 * name.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessUtils {

    /**
     * Whether this process is the app's main one, named after its package.
     */
    fun isMainProcess(context: Context): Boolean {
        // From Android P the name comes from Application.getProcessName. Before that, it is the
        // running-process entry whose pid matches this process.
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // A name that cannot be found counts as the main process.
        return name == null || name == context.packageName
    }
}
