/*
 * Renders a fixed diagnostic slip that names the paper width and the transmission mode. It packs
 * the slip at threshold 160 and streams it with four feed lines through streamPackedMonoOverSpp.
 * The finally recycles the bitmap and clears isPrinting on every exit.
 */
package com.tormeren.app.plugins

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap

import com.getcapacitor.PluginCall

/**
 * يولّد صورة اختبارية سريعة، ثم يدفعها عبر [streamPackedMonoOverSpp].
 */
internal suspend fun BluetoothSppPlugin.testPrint(
    widthPx: Int,
    compatMode: Boolean,
    call: PluginCall,
    bt: BluetoothAdapter,
    address: String,
    autoCut: Boolean,
) {
    var bitmapToRecycle: Bitmap? = null
    try {
        // Only exactly 576 is labelled 80mm, so any other width, not just 384, prints the 58mm
        // label.
        val widthLabel = if (widthPx == BluetoothSppPlugin.WIDTH_80MM_PX) "80mm (576px)" else "58mm (384px)"
        // This sets only the printed label. The mode that takes effect is compatMode, passed to
        // streamPackedMonoOverSpp.
        val modeLabel = if (compatMode) "ESC * Compat" else "GS v 0 Banded"
        val testBitmap = renderNativeMonochromeSlip(
            widthPx = widthPx,
            receiptTitle = "Teacher Map v1.0",
            receiptLines = listOf(
                "اختبار الطابعة الحرارية بنجاح",
                "عرض الورق: $widthLabel",
                "نمط الإرسال: $modeLabel",
                "نظام المبيعات والتوزيع الميداني",
            )
        )
        bitmapToRecycle = testBitmap

        val packedMono = bitmapToPackedMono(testBitmap, widthPx, threshold = BluetoothSppPlugin.DEFAULT_LUMINANCE_THRESHOLD)
        streamPackedMonoOverSpp(
            call = call,
            bt = bt,
            address = address,
            packed = packedMono.packedBytes,
            widthPx = packedMono.widthPx,
            heightPx = packedMono.heightPx,
            compatMode = compatMode,
            autoCut = autoCut,
            feedLines = BluetoothSppPlugin.DEFAULT_FEED_LINES,
        )
    } finally {
        runCatching { bitmapToRecycle?.recycle() }
        isPrinting.set(false)
    }
}
