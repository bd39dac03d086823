/*
 * Turns a barcode decode result into an "onCameraScanCode" page event. The result points with the
 * largest and smallest x+y become opposite corners of a RectF. ScanResultParser receives that
 * RectF with the text and format name, "type" is added to its JSON, and the event is posted to the
 * main thread.
 */
package com.syvonix.lib.applet.camera.container

import android.graphics.RectF
import com.syvonix.lib.applet.api.device.ScanResultParser
import com.syvonix.lib.applet.camera.Camera
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.zxing.Result
import com.google.zxing.ResultPoint

internal class ScanResultHandler(private val pageCore: PageCore) : Camera.ScanResultListener {

    override fun onResult(result: Result) {
        // Needs at least one result point. For example, points (10,20), (80,90) and (15,85) have
        // sums 30, 170 and 100, giving the corners (80,90) and (10,20).
        val topRightPoint: ResultPoint = result.resultPoints.run {
            indices.maxBy { get(it).x + get(it).y }?.let { get(it) }
        }!!
        val bottomLeftPoint: ResultPoint = result.resultPoints.run {
            indices.minBy { get(it).x + get(it).y }?.let { get(it) }
        }!!
        val scanType = result.barcodeFormat.name
        val rect = RectF(
            bottomLeftPoint.x,
            bottomLeftPoint.y,
            topRightPoint.x,
            topRightPoint.y
        )
        val json = ScanResultParser.parse(
            result.text,
            scanType,
            null,
            rect
        ).apply {
            put("type", scanType)
        }
        MainThreadHandler.getHandler().post {
            pageCore.sendEvent("onCameraScanCode", json.toString())
        }
    }

}
