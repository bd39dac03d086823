package com.syvonix.lib.applet.modules.barcode

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.ResultPointCallback
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap

/** Builds decoders: every format, UTF-8, trying harder (rotated 1-D codes), plus the given hints. */
class DecoderFactory {
    fun createDecoder(hints: Map<DecodeHintType, Any>): BarcodeDecoder {
        val all = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        all[DecodeHintType.CHARACTER_SET] = "UTF-8"
        all[DecodeHintType.TRY_HARDER] = true
        all.putAll(hints)
        return BarcodeDecoder(MultiFormatReader().apply { setHints(all) })
    }
}

/** Decodes one luminance image at a time; collects the possible points seen while decoding. */
class BarcodeDecoder(private val reader: MultiFormatReader) {

    val possibleResultPoints = ArrayList<ResultPoint>()

    fun decode(source: LuminanceSource): Result? {
        possibleResultPoints.clear()
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: Exception) {
            null
        } finally {
            reader.reset()
        }
    }

    fun foundPossibleResultPoint(point: ResultPoint) {
        possibleResultPoints.add(point)
    }
}

/** Hands the reader's possible points to the decoder set after the hints were built. */
class DecoderResultPointCallback : ResultPointCallback {

    private var decoder: BarcodeDecoder? = null

    fun setDecoder(decoder: BarcodeDecoder) {
        this.decoder = decoder
    }

    override fun foundPossibleResultPoint(point: ResultPoint) {
        decoder?.foundPossibleResultPoint(point)
    }
}
