/*
 * Decodes a Base64 payload of rows already packed at one bit per pixel, after stripping any
 * data-URL prefix. It checks that the payload covers widthPx by heightPx within a 4 MiB ceiling,
 * then hands the bytes to streamPackedMonoOverSpp. The finally always clears isPrinting, whether
 * the call is rejected, throws or succeeds.
 */
package com.tormeren.app.plugins

import android.bluetooth.BluetoothAdapter
import android.util.Base64

import com.getcapacitor.PluginCall

/**
 * يفك ترميز بيانات Base64 المحزومة أحادية اللون ويتحقق من حجمها،
 * ثم يرسلها عبر [streamPackedMonoOverSpp].
 */
internal suspend fun BluetoothSppPlugin.printPackedMono(
    call: PluginCall,
    widthPx: Int,
    heightPx: Int,
    bt: BluetoothAdapter,
    address: String,
    compatMode: Boolean,
    autoCut: Boolean,
    feedLines: Int,
    base64: String,
) {
    try {
        // runCatching turns malformed Base64 into null instead of an exception.
        val packedBytes = runCatching { Base64.decode(stripDataUrlPrefix(base64), Base64.DEFAULT) }.getOrNull()
        if (packedBytes == null) {
            call.reject("تعذّر فك تشفير بيانات الصورة")
            return
        }
        // Each row is rounded up to whole bytes: a width of 384 gives 48 bytes, and 385 gives 49.
        val bytesPerRow = (widthPx + 7) / 8
        // Long arithmetic keeps the product from overflowing Int. Zero or negative dimensions give
        // a result of 0 or less and are rejected.
        val expectedBytes = bytesPerRow.toLong() * heightPx.toLong()
        // الحد الأعلى لحجم البيانات المحزومة: 4 ميغابايت
        if (expectedBytes <= 0L || expectedBytes > BluetoothSppPlugin.MAX_PACKED_BYTES || packedBytes.size < expectedBytes) {
            call.reject("حجم بيانات الفاتورة غير مكتمل أو يتجاوز الحد المسموح")
            return
        }
        streamPackedMonoOverSpp(
            call = call,
            bt = bt,
            address = address,
            packed = packedBytes,
            widthPx = widthPx,
            heightPx = heightPx,
            compatMode = compatMode,
            autoCut = autoCut,
            feedLines = feedLines,
        )
    } finally {
        isPrinting.set(false)
    }
}
