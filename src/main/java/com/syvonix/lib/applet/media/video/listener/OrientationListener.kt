/*
 * Reduces the raw sensor angle to one of three buckets and calls the subclass only when the bucket
 * changes. The starting bucket is seeded at construction when the context is an Activity.
 * Otherwise it stays -1, which no bucket equals, so the first known angle always fires.
 */
package com.syvonix.lib.applet.media.video.listener

import android.app.Activity
import android.content.Context
import android.view.OrientationEventListener
import com.syvonix.lib.applet.externallib.easyphotos.cameralibrary.g.e_2

internal abstract class OrientationListener(context: Context) : OrientationEventListener(context) {

    private var lastOrientation = -1

    init {
        initRotation(context)
    }

    private fun initRotation(context: Context) {
        val currentRotateDegree = (context as? Activity)?.let { e_2.a(it) }
        if (currentRotateDegree != null) {
            lastOrientation = mapOrientation(currentRotateDegree)
        }
    }

    final override fun onOrientationChanged(orientation: Int) {
        // ORIENTATION_UNKNOWN, reported when the device is near flat, is skipped, so it neither
        // fires nor changes the stored bucket.
        if (orientation != ORIENTATION_UNKNOWN) {
            val mapOrientation = mapOrientation(orientation)
            if (lastOrientation != mapOrientation) {
                onRotationChanged(mapOrientation)
                lastOrientation = mapOrientation
            }
        }
    }

    abstract fun onRotationChanged(mapOrientation: Int)

    // Maps a sensor angle to a rotation of 0, 90 or -90 degrees.
    private fun mapOrientation(orientation: Int): Int {
        // For example, 30 and 330 map to 0, 200 maps to 90, and 100 maps to -90. Every angle from
        // 46 to 179 falls through to -90.
        return if (orientation in 0..45 || orientation >= 315) {
            // Portrait
            0
        } else if (180 <= orientation && orientation < 315) {
            90
        } else {
            -90
        }
    }

}
