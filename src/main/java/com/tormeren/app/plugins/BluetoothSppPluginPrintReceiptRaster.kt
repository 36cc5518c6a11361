/*
 * Gets a receipt bitmap either by decoding a supplied image or by rendering text lines with
 * renderNativeMonochromeSlip. bitmapToPackedMono then packs it at targetWidthPx and threshold, and
 * streamPackedMonoOverSpp sends it. The bitmap is kept in bitmapToRecycle so the finally can
 * recycle it on success or failure. That finally also clears isPrinting on every exit, including
 * the early rejects.
 */
package com.tormeren.app.plugins

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.getcapacitor.JSArray
import com.getcapacitor.PluginCall

/**
 * إذا كان [imageBase64] غير فارغ يُطبع كصورة جاهزة.
 * إذا كان فارغاً فإنّه يولّد الفاتورة آلياً عبر [renderNativeMonochromeSlip]
 * بأسطر [linesArray]، ثم تُطبع عبر [streamPackedMonoOverSpp].
 */
internal suspend fun BluetoothSppPlugin.printReceiptRaster(
    imageBase64: String?,
    call: PluginCall,
    linesArray: JSArray?,
    invoiceNumber: Int?,
    targetWidthPx: Int,
    title: String,
    threshold: Int,
    bt: BluetoothAdapter,
    address: String,
    compatMode: Boolean,
    autoCut: Boolean,
    feedLines: Int,
) {
    var bitmapToRecycle: Bitmap? = null
    try {
        // A null or blank imageBase64 selects text rendering.
        val bitmap: Bitmap = if (!imageBase64.isNullOrBlank()) {
            val decodedSlip = runCatching { Base64.decode(stripDataUrlPrefix(imageBase64), Base64.DEFAULT) }.getOrNull()
            if (decodedSlip == null) {
                call.reject("تعذّر قراءة صورة الفاتورة")
                return
            }
            // decodeByteArray returns null for bytes it cannot read as an image. The run block
            // rejects and returns, which still passes through the finally.
            BitmapFactory.decodeByteArray(decodedSlip, 0, decodedSlip.size)
                ?: run {
                    call.reject("صيغة صورة الفاتورة غير مدعومة")
                    return
                }
        } else {
            val parsedLines = mutableListOf<String>()
            if (linesArray != null) {
                for (i in 0 until linesArray.length()) {
                    val l = linesArray.optString(i, "")
                    // Blank entries are dropped, so an array holding only blanks counts as empty.
                    if (l.isNotBlank()) parsedLines.add(l)
                }
            }
            // With no usable lines, a fallback slip is built. For example, invoiceNumber 42 gives
            // the invoice line followed by the fixed footer, while a null invoiceNumber gives only
            // the footer.
            if (parsedLines.isEmpty()) {
                if (invoiceNumber != null) parsedLines.add("فاتورة رقم #$invoiceNumber")
                parsedLines.add("Teacher Map • نظام المبيعات والتوزيع")
            }
            renderNativeMonochromeSlip(targetWidthPx, title, parsedLines)
        }
        bitmapToRecycle = bitmap

        // The width and height that are streamed come from this result rather than from
        // targetWidthPx.
        val packedMono = bitmapToPackedMono(bitmap, targetWidthPx, threshold)
        streamPackedMonoOverSpp(
            call = call,
            bt = bt,
            address = address,
            packed = packedMono.packedBytes,
            widthPx = packedMono.widthPx,
            heightPx = packedMono.heightPx,
            compatMode = compatMode,
            autoCut = autoCut,
            feedLines = feedLines,
        )
    } finally {
        // runCatching stops a failing recycle from skipping the isPrinting reset below.
        runCatching { bitmapToRecycle?.recycle() }
        isPrinting.set(false)
    }
}
