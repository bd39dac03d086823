/*
 * Drives a scanner view through an activity's lifecycle and returns the first decoded code. The
 * host calls initializeFromIntent and startDecoding, and forwards its resume, pause, destroy,
 * save-state and permission-result callbacks here. onResume starts the camera only once CAMERA is
 * granted; otherwise it asks, and the permission result either resumes the camera or cancels the
 * activity. A decoded code is sent through CaptureActivity.sendResult, followed by a beep and
 * finish.
 */
package com.syvonix.lib.applet.modules.barcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Process
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * Runs the scanner of an activity: camera permission, the camera with the activity's lifecycle,
 * and the first decoded code, which is returned as the activity's result.
 */
class CaptureManager(private val activity: Activity, private val barcodeView: DecoratedBarcodeView) {

    private val successNotifier = SuccessNotifier()

    fun getSuccessNotifier(): SuccessNotifier = successNotifier

    /** Locks the screen orientation unless the intent says otherwise; a recreation keeps the lock. */
    fun initializeFromIntent(intent: Intent?, savedInstanceState: Bundle?) {
        // Without saved state the value is UNSPECIFIED, which means no lock was saved.
        val saved = savedInstanceState?.getInt(SAVED_ORIENTATION_LOCK, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (saved != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            activity.requestedOrientation = saved
        } else if (intent?.getBooleanExtra(EXTRA_ORIENTATION_LOCKED, true) != false) {
            // The extra defaults to true, and a null intent also yields a lock, because null !=
            // false is true; only an explicit false leaves orientation free.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    fun startDecoding() {
        barcodeView.barcodeView.decodeSingle { result ->
            if (activity.isFinishing) return@decodeSingle
            CaptureActivity.sendResult(activity, result)
            successNotifier.notifySuccess()
            activity.finish()
        }
    }

    fun onResume() {
        // The grant is checked for this process's own pid and uid.
        if (activity.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED) {
            barcodeView.barcodeView.resume()
        } else {
            // The answer comes back through onRequestPermissionsResult with request code 250.
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    fun onPause() {
        barcodeView.barcodeView.pause()
    }

    fun onDestroy() {
        barcodeView.barcodeView.pause()
    }

    fun onSaveInstanceState(outState: Bundle) {
        // The current orientation is saved so that initializeFromIntent can restore the same lock
        // after recreation.
        outState.putInt(SAVED_ORIENTATION_LOCK, activity.requestedOrientation)
    }

    /** Without the camera permission there is nothing to scan, so the screen closes. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) return
        // An empty grantResults array, as from an interrupted request, counts as denied.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.barcodeView.resume()
        } else {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    /** A short beep for a decoded code. */
    class SuccessNotifier {
        fun notifySuccess() {
            try {
                // The notification stream at volume 80 out of ToneGenerator's maximum of 100.
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                // The generator is released after 300 ms, once the 150 ms beep has ended.
                MainThreadHandler.getHandler().postDelayed({ tone.release() }, 300)
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val REQUEST_CAMERA_PERMISSION = 250
        private const val SAVED_ORIENTATION_LOCK = "SAVED_ORIENTATION_LOCK"
        private const val EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED"
    }
}
