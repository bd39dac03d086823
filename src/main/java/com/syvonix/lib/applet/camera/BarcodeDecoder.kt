/*
 * Decodes barcodes from ARGB pixel frames with ZXing, limited to the linear formats and/or QR code
 * chosen at construction. The init block fixes the reader's hints once. Each decode call binarizes
 * the frame and tries it as is, then inverted, resetting the reader after each attempt so no state
 * carries over between frames.
 */
package com.syvonix.lib.applet.camera

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

internal class BarcodeDecoder(
    linear: Boolean = true,
    qrCode: Boolean = true
) {

    private val reader = MultiFormatReader()

    init {
        val list = ArrayList<BarcodeFormat>()
        if (linear) list.addAll(listOf(
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128,
            BarcodeFormat.ITF,
            BarcodeFormat.CODABAR
        ))
        if (qrCode) list.add(BarcodeFormat.QR_CODE)
        // Hints are set once here; decodeWithState below reuses them instead of clearing them on
        // each call.
        reader.setHints(mutableMapOf(
            DecodeHintType.POSSIBLE_FORMATS to list,
            DecodeHintType.CHARACTER_SET to Charsets.UTF_8
        ))
    }

    fun decode(width: Int, height: Int, argbPixels: IntArray): Result? {
        val source = RGBLuminanceSource(width, height, argbPixels)
        val bitmap = BinaryBitmap(HybridBinarizer(source))

        var result: Result? = null
        try {
            // Any decoding failure is swallowed, so a frame without a readable code gives null
            // rather than an exception.
            result = reader.decodeWithState(bitmap)
        } catch (e: Throwable) {
            //No potential barcode has been found
        } finally {
            reader.reset()
        }
        // 未识别时尝试反色图像
        if (result == null) {
            // Inverting the luminance lets light-on-dark codes be found with the same reader and
            // hints.
            val bm1 = BinaryBitmap(HybridBinarizer(source.invert()))
            try {
                result = reader.decodeWithState(bm1)
            } catch (e: Throwable) {
                //No potential barcode has been found
            }
            reader.reset()
        }
        return result
    }
}
