/*
 * Splits byte arrays into fixed-size chunks and joins arrays back by concatenation.
 */
package com.syvonix.lib.applet.modules.ext

import kotlin.math.ceil

fun ByteArray.split(singleLen: Int): Array<ByteArray> {
    val totalLen = size
    // Rounds up so the tail forms a shorter last chunk; size 10 with singleLen 4 gives chunks
    // [0,4), [4,8) and [8,10).
    val splitNum = ceil(totalLen / singleLen.toDouble()).toInt()
    var temp = emptyArray<ByteArray>()
    for (i in 0 until splitNum) {
        val start = i * singleLen
        var end = (i + 1) * singleLen
        if (end > totalLen) {
            end = totalLen
        }
        val item = copyOfRange(start, end)
        temp = temp.plus(item)
    }
    return temp
}

fun ByteArray.merge(another: ByteArray) : ByteArray {
    val aLen = size
    val bLen = another.size
    val res = ByteArray(aLen + bLen)
    System.arraycopy(this, 0, res, 0, aLen)
    System.arraycopy(another, 0, res, aLen, bLen)
    return res
}

fun Array<ByteArray?>.merge(): ByteArray? {
    val size = size
    // An empty array gives null and a single element is returned as is. Later null entries are
    // skipped, but a null first entry keeps the result null.
    return if (size == 0) {
        null
    } else if (size == 1) {
        get(0)
    } else {
        var res = this[0]
        for (i in 1 until size) {
            val data = this[i] ?: continue
            res = if (res != null) res.merge(data) else null
        }
        res
    }
}
