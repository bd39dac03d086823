/*
 * Sends error messages to the Android log at error level.
 */
package core

import android.util.Log

object CameraLogger {
    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
