package com.tormeren.app.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(
    name = "BluetoothSpp",
    permissions = [
        Permission(
            alias = "bluetoothConnect",
            strings = [Manifest.permission.BLUETOOTH_CONNECT]
        )
    ]
)
class BluetoothSppPlugin : Plugin() {

    companion object {
        /** Paper widths in pixels for 58 mm and 80 mm rolls. */
        const val WIDTH_58MM_PX = 384
        const val WIDTH_80MM_PX = 576
        internal const val DEFAULT_FEED_LINES = 4
        internal const val DEFAULT_LUMINANCE_THRESHOLD = 160

        private const val PREFS_NAME = "teachermap_bt_printer_prefs"
        private const val KEY_PRINTER_ADDRESS = "default_address"
        private const val KEY_PRINTER_NAME = "default_name"
        private const val KEY_PAPER_WIDTH_PX = "default_width_px"
        private const val KEY_COMPAT_MODE = "default_compat_mode"
        private const val KEY_AUTO_CUT = "default_auto_cut"

        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Write chunk size and pause between chunks. */
        private const val CHUNK_BYTES = 512
        private const val CHUNK_PACE_MS = 12L
        private const val WRITE_TIMEOUT_MS = 8_000L
        private const val MAX_DRAIN_WAIT_MS = 1_800L

        /** Raster rows sent per band. */
        private const val BAND_ROWS = 96

        private const val PER_STRATEGY_CONNECT_TIMEOUT_MS = 5_000L
        private const val CONNECT_RETRY_SETTLE_MS = 250L

        internal const val MAX_PACKED_BYTES = 4 * 1024 * 1024L

        private const val MAX_WIDTH_PX = 1_024
        private const val MAX_HEIGHT_PX = 16_000

        private val PRINTER_NAME_KEYWORDS = listOf(
            "print",
            "rongta",
            "xprinter",
            "pos",
            "thermal",
            "zjiang",
            "goojprt",
            "sunmi",
            "innerprinter",
            "bixolon",
            "zebra",
            "epson"
        )

    }

    internal data class RankedPrinter(
        val name: String,
        val address: String,
        val looksLikePrinter: Boolean
    )

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Set while a print job runs; only one job may run at a time. */
    internal val isPrinting = AtomicBoolean(false)

    override fun handleOnDestroy() {
        ioScope.cancel()
        super.handleOnDestroy()
    }

    private fun prefs() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun bluetoothAdapter(): BluetoothAdapter? {
        val manager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    private fun hasConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasScanPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Stops an ongoing device discovery, if the scan permission allows it.
     */
    internal fun safeCancelDiscovery(bt: BluetoothAdapter) {
        if (!hasScanPermission()) return
        runCatching {
            if (bt.isDiscovering) bt.cancelDiscovery()
        }
    }

    private fun normalizeWidthPx(requested: Int?): Int =
        if (requested != null && requested >= 480) WIDTH_80MM_PX else WIDTH_58MM_PX

    @PluginMethod
    fun ensurePermission(call: PluginCall) {
        if (hasConnectPermission()) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        requestPermissionForAlias("bluetoothConnect", call, "bluetoothPermsCallback")
    }

    @PermissionCallback
    private fun bluetoothPermsCallback(call: PluginCall) {
        val granted = getPermissionState("bluetoothConnect") == PermissionState.GRANTED ||
            hasConnectPermission()
        call.resolve(JSObject().put("granted", granted))
    }

    @PluginMethod
    fun getBluetoothStatus(call: PluginCall) {
        val adapter = bluetoothAdapter()
        val p = prefs()
        val savedAddress = p.getString(KEY_PRINTER_ADDRESS, null)
        val defaultPrinter =
            if (savedAddress != null) {
                JSObject()
                    .put("address", savedAddress)
                    .put("name", p.getString(KEY_PRINTER_NAME, savedAddress))
                    .put("widthPx", p.getInt(KEY_PAPER_WIDTH_PX, WIDTH_58MM_PX))
                    .put("compatMode", p.getBoolean(KEY_COMPAT_MODE, false))
                    .put("autoCut", p.getBoolean(KEY_AUTO_CUT, false))
            } else {
                null
            }
        call.resolve(
            JSObject()
                .put("supported", adapter != null)
                .put("enabled", runCatching { adapter?.isEnabled == true }.getOrDefault(false))
                .put("permissionGranted", hasConnectPermission())
                .put("printing", isPrinting.get())
                .put("defaultPrinter", defaultPrinter ?: JSObject.NULL)
        )
    }

    @PluginMethod
    fun saveDefaultPrinter(call: PluginCall) {
        val address = call.getString("address")?.trim().orEmpty()
        if (address.isEmpty()) {
            call.reject("عنوان الطابعة غير صالح")
            return
        }
        val name = (call.getString("name") ?: "").trim().ifBlank { address }
        val widthPx = normalizeWidthPx(call.getInt("widthPx"))
        val compatMode = call.getBoolean("compatMode", false) ?: false
        val autoCut = call.getBoolean("autoCut", false) ?: false

        prefs()
            .edit()
            .putString(KEY_PRINTER_ADDRESS, address)
            .putString(KEY_PRINTER_NAME, name)
            .putInt(KEY_PAPER_WIDTH_PX, widthPx)
            .putBoolean(KEY_COMPAT_MODE, compatMode)
            .putBoolean(KEY_AUTO_CUT, autoCut)
            .apply()

        call.resolve(
            JSObject()
                .put("saved", true)
                .put("address", address)
                .put("name", name)
                .put("widthPx", widthPx)
                .put("compatMode", compatMode)
                .put("autoCut", autoCut)
        )
    }

    @PluginMethod
    fun getDefaultPrinter(call: PluginCall) {
        val p = prefs()
        val address = p.getString(KEY_PRINTER_ADDRESS, null)
        if (address == null) {
            call.resolve(JSObject().put("printer", JSObject.NULL))
            return
        }
        call.resolve(
            JSObject().put(
                "printer",
                JSObject()
                    .put("address", address)
                    .put("name", p.getString(KEY_PRINTER_NAME, address))
                    .put("widthPx", p.getInt(KEY_PAPER_WIDTH_PX, WIDTH_58MM_PX))
                    .put("compatMode", p.getBoolean(KEY_COMPAT_MODE, false))
                    .put("autoCut", p.getBoolean(KEY_AUTO_CUT, false))
            )
        )
    }

    @PluginMethod
    fun listPairedPrinters(call: PluginCall) {
        if (!hasConnectPermission()) {
            call.reject("يجب السماح للتطبيق باستخدام البلوتوث (الأجهزة القريبة)")
            return
        }
        val bt = bluetoothAdapter()
        if (bt == null) {
            call.reject("هذا الجهاز لا يدعم البلوتوث")
            return
        }
        if (!bt.isEnabled) {
            call.reject("البلوتوث مطفأ — شغّل البلوتوث ثم أعد المحاولة")
            return
        }

        val defaultAddr = prefs().getString(KEY_PRINTER_ADDRESS, null)

        val ranked = discoverRankedPairedPrinters(bt)

        val list = JSArray()
        ranked.forEach { rp ->
            list.put(
                JSObject()
                    .put("name", rp.name)
                    .put("address", rp.address)
                    .put("looksLikePrinter", rp.looksLikePrinter)
                    .put("isDefault", rp.address.equals(defaultAddr, ignoreCase = true))
            )
        }
        call.resolve(JSObject().put("printers", list))
    }

    /**
     * Prints an already packed 1-bit image (packedMonoBase64 with widthPx and heightPx).
     */
    @PluginMethod
    fun printPackedMono(call: PluginCall) {
        val bt = validateBluetoothReady(call) ?: return
        val address = resolveTargetPrinterAddress(call.getString("address"), bt)
        if (address == null) {
            call.reject("لم يتم تحديد الطابعة — اختر طابعة بلوتوث مقترنة أولاً")
            return
        }

        val widthPx = call.getInt("widthPx")
            ?: prefs().getInt(KEY_PAPER_WIDTH_PX, WIDTH_58MM_PX)
        val heightPx = call.getInt("heightPx") ?: run {
            call.reject("ارتفاع الصورة غير محدد")
            return
        }
        val packedBase64 = call.getString("packedMonoBase64") ?: run {
            call.reject("بيانات الفاتورة فارغة")
            return
        }
        val compatMode = call.getBoolean("compatMode")
            ?: prefs().getBoolean(KEY_COMPAT_MODE, false)
        val autoCut = call.getBoolean("autoCut")
            ?: prefs().getBoolean(KEY_AUTO_CUT, false)
        val feedLines = (call.getInt("feedLines") ?: DEFAULT_FEED_LINES).coerceIn(0, 12)

        if (widthPx <= 0 || widthPx > MAX_WIDTH_PX || heightPx <= 0 || heightPx > MAX_HEIGHT_PX) {
            call.reject("أبعاد صورة الفاتورة خارج النطاق المسموح")
            return
        }

        if (!isPrinting.compareAndSet(false, true)) {
            call.reject("توجد عملية طباعة قيد التنفيذ حالياً — يرجى الانتظار")
            return
        }

        ioScope.launch {
            try {
                printPackedMono(call, widthPx, heightPx, bt, address, compatMode, autoCut, feedLines, packedBase64)
            } catch (e: Exception) {
                call.reject(e.message ?: "Print failed")
            } finally {
                isPrinting.set(false)
            }
        }
    }

    /** Prints a receipt image, or a natively drawn slip when no image is given. */
    @PluginMethod
    fun printReceiptRaster(call: PluginCall) {
        // Already packed data goes straight to printPackedMono.
        val alreadyPackedBase64 = call.getString("packedMonoBase64")
        if (!alreadyPackedBase64.isNullOrBlank() && call.getInt("heightPx") != null) {
            printPackedMono(call)
            return
        }

        val bt = validateBluetoothReady(call) ?: return
        val address = resolveTargetPrinterAddress(call.getString("address"), bt)
        if (address == null) {
            call.reject("لم يتم تحديد الطابعة — اختر طابعة بلوتوث مقترنة أولاً")
            return
        }

        val widthPx = normalizeWidthPx(
            call.getInt("widthPx") ?: prefs().getInt(KEY_PAPER_WIDTH_PX, WIDTH_58MM_PX)
        )
        val compatMode = call.getBoolean("compatMode")
            ?: prefs().getBoolean(KEY_COMPAT_MODE, false)
        val autoCut = call.getBoolean("autoCut")
            ?: prefs().getBoolean(KEY_AUTO_CUT, false)
        val feedLines = (call.getInt("feedLines") ?: DEFAULT_FEED_LINES).coerceIn(0, 12)
        val threshold = (call.getInt("threshold") ?: DEFAULT_LUMINANCE_THRESHOLD).coerceIn(64, 220)
        val imageBase64 = call.getString("imageBase64")
        val invoiceNumber = call.getInt("invoiceNumber")
        val receiptTitle = call.getString("title") ?: "Teacher Map"
        val jsLines = call.getArray("lines")

        if (!isPrinting.compareAndSet(false, true)) {
            call.reject("توجد عملية طباعة قيد التنفيذ حالياً — يرجى الانتظار")
            return
        }

        ioScope.launch {
            try {
                printReceiptRaster(
                    imageBase64, call, jsLines, invoiceNumber, widthPx, receiptTitle, threshold,
                    bt, address, compatMode, autoCut, feedLines
                )
            } catch (e: Exception) {
                call.reject(e.message ?: "Print failed")
            } finally {
                isPrinting.set(false)
            }
        }
    }

    @PluginMethod
    fun testPrint(call: PluginCall) {
        val bt = validateBluetoothReady(call) ?: return
        val address = resolveTargetPrinterAddress(call.getString("address"), bt)
        if (address == null) {
            call.reject("لم يتم تحديد الطابعة — اختر طابعة بلوتوث مقترنة أولاً")
            return
        }
        val widthPx = normalizeWidthPx(
            call.getInt("widthPx") ?: prefs().getInt(KEY_PAPER_WIDTH_PX, WIDTH_58MM_PX)
        )
        val compatMode = call.getBoolean("compatMode")
            ?: prefs().getBoolean(KEY_COMPAT_MODE, false)
        val autoCut = call.getBoolean("autoCut")
            ?: prefs().getBoolean(KEY_AUTO_CUT, false)

        if (!isPrinting.compareAndSet(false, true)) {
            call.reject("توجد عملية طباعة قيد التنفيذ حالياً — يرجى الانتظار")
            return
        }

        ioScope.launch {
            try {
                testPrint(widthPx, compatMode, call, bt, address, autoCut)
            } catch (e: Exception) {
                call.reject(e.message ?: "Print failed")
            } finally {
                isPrinting.set(false)
            }
        }
    }

    @PluginMethod
    fun feedAndCut(call: PluginCall) {
        val bt = validateBluetoothReady(call) ?: return
        val address = resolveTargetPrinterAddress(call.getString("address"), bt)
        if (address == null) {
            call.reject("لم يتم تحديد الطابعة")
            return
        }
        val feedLines = (call.getInt("feedLines") ?: DEFAULT_FEED_LINES).coerceIn(1, 12)
        val cutPaper = call.getBoolean("cutPaper", true) ?: true
        val fullCut = call.getBoolean("fullCut", false) ?: false

        if (!isPrinting.compareAndSet(false, true)) {
            call.reject("توجد عملية طباعة قيد التنفيذ حالياً")
            return
        }

        ioScope.launch {
            try {
                FeedAndCutCoroutine(call, this@BluetoothSppPlugin, bt, feedLines, cutPaper, fullCut, address)()
            } catch (e: Exception) {
                call.reject(e.message ?: "Print failed")
            } finally {
                isPrinting.set(false)
            }
        }
    }

    private fun validateBluetoothReady(call: PluginCall): BluetoothAdapter? {
        if (!hasConnectPermission()) {
            call.reject("يجب السماح للتطبيق بصلاحية البلوتوث (الأجهزة القريبة)")
            return null
        }
        val bt = bluetoothAdapter()
        if (bt == null) {
            call.reject("هذا الجهاز لا يدعم البلوتوث")
            return null
        }
        if (!bt.isEnabled) {
            call.reject("البلوتوث مطفأ — شغّل البلوتوث ثم أعد المحاولة")
            return null
        }
        return bt
    }

    /**
     * Prefer printer-looking names first, then other paired devices.
     */
    private fun discoverRankedPairedPrinters(bt: BluetoothAdapter): List<RankedPrinter> =
        runCatching {
            val bonded = bt.bondedDevices ?: emptySet<BluetoothDevice>()

            bonded
                .map { device ->
                    val major = runCatching {
                        device.bluetoothClass?.majorDeviceClass
                    }.getOrNull()
                    val audioOrPhone =
                        major == BluetoothClass.Device.Major.AUDIO_VIDEO ||
                        major == BluetoothClass.Device.Major.PHONE
                    if (audioOrPhone) {
                        return@map RankedPrinter(
                            name = runCatching { device.name }.getOrNull().orEmpty()
                                .ifBlank { device.address },
                            address = device.address,
                            looksLikePrinter = false
                        )
                    }

                    val displayName = runCatching { device.name }.getOrNull().orEmpty()
                        .ifBlank { device.address }
                    val lower = displayName.lowercase()
                    val looks = major == BluetoothClass.Device.Major.IMAGING ||
                        PRINTER_NAME_KEYWORDS.any { lower.contains(it) }
                    RankedPrinter(
                        name = displayName,
                        address = device.address,
                        looksLikePrinter = looks
                    )
                }
                .sortedWith(
                    compareByDescending<RankedPrinter> { it.looksLikePrinter }
                        .thenBy { it.name.lowercase() }
                )
        }.getOrElse { emptyList() }

    /** Explicit address wins, then saved default, then best guess bonded printer. */
    private fun resolveTargetPrinterAddress(
        explicitAddress: String?,
        bt: BluetoothAdapter
    ): String? {
        val explicit = explicitAddress?.trim().orEmpty()
        if (explicit.isNotEmpty()) return explicit

        val saved = prefs().getString(KEY_PRINTER_ADDRESS, null)
        if (!saved.isNullOrBlank()) return saved

        return discoverRankedPairedPrinters(bt)
            .firstOrNull { it.looksLikePrinter }
            ?.address
    }

    /**
     * Sends a packed 1-bit image over SPP: banded GS v 0 raster, or ESC * slices when
     * [compatMode] is set, followed by the optional feed and cut.
     */
    internal suspend fun streamPackedMonoOverSpp(
        call: PluginCall,
        bt: BluetoothAdapter,
        address: String,
        packed: ByteArray,
        widthPx: Int,
        heightPx: Int,
        compatMode: Boolean,
        autoCut: Boolean,
        feedLines: Int
    ) {
        val device = runCatching { bt.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            call.reject("الطابعة غير موجودة — اخترها من جديد")
            return
        }

        safeCancelDiscovery(bt)

        val socket = connectResilient(device)
        if (socket == null) {
            call.reject(
                "تعذّر الاتصال بالطابعة — تأكد أنها مشغّلة وقريبة ومقترنة بالهاتف"
            )
            return
        }

        val rowBytes = (widthPx + 7) / 8

        try {
            val body = socket.outputStream

            writeWithTimeout(socket, body, byteArrayOf(0x1B, 0x40))

            if (compatMode) {
                writeEscStarCompat(socket, body, packed, widthPx, heightPx, rowBytes)
            } else {
                writeGsV0Banded(socket, body, packed, heightPx, rowBytes)
            }

            val tail = ByteArrayOutputStream(16)
            if (feedLines > 0) tail.write(byteArrayOf(0x1B, 0x64, feedLines.toByte()))
            if (autoCut) tail.write(byteArrayOf(0x1D, 0x56, 0x01))

            if (tail.size() > 0) {
                writeWithTimeout(socket, body, tail.toByteArray())
            }

            // Wait for the printer to finish before closing the socket.
            val settleMs = (350L + heightPx / 2L).coerceIn(400L, MAX_DRAIN_WAIT_MS)
            delay(settleMs)

            call.resolve(
                JSObject()
                    .put("printed", true)
                    .put("address", address)
                    .put("widthPx", widthPx)
                    .put("heightPx", heightPx)
                    .put("mode", if (compatMode) "ESC * Compat" else "GS v 0 Banded")
            )
        } catch (e: Exception) {
            call.reject("انقطع الاتصال أثناء الطباعة — قرّب الطابعة وأعد المحاولة")
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Tries a secure, an insecure and (below API 34) a reflective channel-1 RFCOMM socket in turn.
     */
    internal suspend fun connectResilient(device: BluetoothDevice): BluetoothSocket? {
        val strategies = mutableListOf<() -> BluetoothSocket>()
        strategies +=
            { device.createRfcommSocketToServiceRecord(SPP_UUID) }
        strategies += { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            strategies += {
                device.javaClass.getMethod(
                    "createRfcommSocket",
                    Int::class.javaPrimitiveType
                ).invoke(device, 1) as BluetoothSocket
            }
        }

        for ((index, factory) in strategies.withIndex()) {
            if (index > 0) delay(CONNECT_RETRY_SETTLE_MS)

            val socket = runCatching { factory() }.getOrNull() ?: continue

            val stopped = AtomicBoolean(false)
            // The watchdog waits PER_STRATEGY_CONNECT_TIMEOUT_MS, then tries to settle the shared
            // connect attempt in its own favour. Only if it is the first side to settle does it
            // close the candidate (force-failing the connect); otherwise it simply exits.
            val watchdog = ioScope.launch {
                runCatching { delay(PER_STRATEGY_CONNECT_TIMEOUT_MS) }
                if (stopped.compareAndSet(false, true)) {
                    runCatching { socket.close() }
                }
            }

            try {
                withContext(Dispatchers.IO) {
                    socket.connect()
                }
                if (stopped.compareAndSet(false, true)) {
                    watchdog.cancel()
                    if (runCatching { socket.isConnected }.getOrDefault(false)) {
                        return socket
                    }
                }
            } catch (_: Exception) {
                stopped.set(true)
                watchdog.cancel()
            }

            runCatching { socket.close() }
        }

        return null
    }

    /** Scales the bitmap to the target width and packs it to 1 bit per pixel by luminance. */
    internal fun bitmapToPackedMono(
        source: Bitmap,
        targetWidthPx: Int,
        threshold: Int
    ): PackedMonoImage {
        val sourceWidth = maxOf(1, source.width)
        val targetHeightPx = Math.round(source.height.toDouble() * targetWidthPx / sourceWidth)
            .coerceIn(1L, MAX_HEIGHT_PX.toLong())
            .toInt()

        val canvasBitmap = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(Color.WHITE)

        var scaled = source
        if (source.width != targetWidthPx || source.height != targetHeightPx) {
            scaled = Bitmap.createScaledBitmap(source, targetWidthPx, targetHeightPx, true)
        }
        canvas.drawBitmap(scaled, 0f, 0f, null)
        if (scaled !== source) {
            scaled.recycle()
        }

        val rowBytes = (targetWidthPx + 7) / 8
        val packed = ByteArray(rowBytes * targetHeightPx)
        val rowPixels = IntArray(targetWidthPx)
        for (y in 0 until targetHeightPx) {
            canvasBitmap.getPixels(rowPixels, 0, targetWidthPx, 0, y, targetWidthPx, 1)
            val rowStart = y * rowBytes
            for (byteIndex in 0 until rowBytes) {
                var bits = 0
                for (bit in 0 until 8) {
                    val x = byteIndex * 8 + bit
                    if (x < targetWidthPx) {
                        val pixel = rowPixels[x]
                        val luminance = ((pixel shr 16) and 0xFF) * 0.299 +
                            ((pixel shr 8) and 0xFF) * 0.587 +
                            (pixel and 0xFF) * 0.114
                        if (luminance < threshold) {
                            bits = bits or (0x80 shr bit)
                        }
                    }
                }
                packed[rowStart + byteIndex] = bits.toByte()
            }
        }
        canvasBitmap.recycle()
        return PackedMonoImage(targetWidthPx, targetHeightPx, rowBytes, packed)
    }

    private suspend fun writeGsV0Banded(
        socket: BluetoothSocket,
        output: OutputStream,
        packed: ByteArray,
        heightPx: Int,
        rowBytes: Int
    ) {
        var yStart = 0
        while (yStart < heightPx) {
            val slice = minOf(BAND_ROWS, heightPx - yStart)

            val bandBuf = ByteArrayOutputStream(rowBytes * slice + 8)
            bandBuf.write(
                byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (rowBytes and 0xFF).toByte(), (rowBytes shr 8).toByte(),
                    (slice and 0xFF).toByte(), (slice shr 8).toByte()
                )
            )

            val rasterOffset = yStart * rowBytes
            val want = rowBytes * slice
            val copyLen = minOf(want, (packed.size - rasterOffset).coerceAtLeast(0))
            if (copyLen > 0) {
                bandBuf.write(packed, rasterOffset, copyLen)
            }
            if (copyLen < want) {
                bandBuf.write(ByteArray(want - copyLen))
            }
            val payload = bandBuf.toByteArray()

            writeChunked(socket, output, payload)
            delay(CHUNK_PACE_MS)
            yStart += slice
        }
    }

    /**
     * ESC * bit-image output in 24-dot slices.
     */
    private suspend fun writeEscStarCompat(
        socket: BluetoothSocket,
        output: OutputStream,
        packed: ByteArray,
        widthPx: Int,
        heightPx: Int,
        rowBytes: Int
    ) {
        writeWithTimeout(socket, output, byteArrayOf(0x1B, 0x33, 24))

        var sliceStart = 0
        while (sliceStart < heightPx) {
            val buf = ByteArrayOutputStream(widthPx * 3 + 6)
            buf.write(byteArrayOf(0x1B, 0x2A, 33, (widthPx and 0xFF).toByte(), (widthPx shr 8).toByte()))

            var x = 0
            while (x < widthPx) {
                for (b in 0 until 3) {
                    var mask = 0
                    for (bit in 0 until 8) {
                        val yy = sliceStart + b * 8 + bit
                        if (yy < heightPx) {
                            val bytePtr = yy * rowBytes + (x / 8)
                            val maskBit = 0x80 shr (x % 8)
                            if (bytePtr < packed.size &&
                                (packed[bytePtr].toInt() and maskBit) != 0
                            ) {
                                mask = mask or (0x80 shr bit)
                            }
                        }
                    }
                    buf.write(mask)
                }
                x++
            }
            buf.write(0x0A)

            val payload = buf.toByteArray()
            writeChunked(socket, output, payload)
            delay(CHUNK_PACE_MS)
            sliceStart += 24
        }

        writeWithTimeout(socket, output, byteArrayOf(0x1B, 0x32))
    }

    /** Writes with a watchdog that closes the socket if the write does not finish in time. */
    internal suspend fun writeWithTimeout(
        socket: BluetoothSocket,
        output: OutputStream,
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size
    ) {
        val done = AtomicBoolean(false)
        // The compare-and-set claims the flag, so the close runs at most once per flag, and close
        // errors are ignored.
        val watchdog = ioScope.launch {
            runCatching { delay(WRITE_TIMEOUT_MS) }
            if (done.compareAndSet(false, true)) {
                runCatching { socket.close() }
            }
        }
        try {
            withContext(Dispatchers.IO) {
                output.write(data, offset, length)
                // Flushing pushes any buffered bytes out now rather than leaving them in the stream.
                output.flush()
            }
            if (done.compareAndSet(false, true)) {
                return
            }
            throw IOException("Bluetooth write timed out")
        } finally {
            done.set(true)
            watchdog.cancel()
        }
    }

    private suspend fun writeChunked(socket: BluetoothSocket, output: OutputStream, data: ByteArray) {
        var offset = 0
        while (offset < data.size) {
            val chunk = minOf(CHUNK_BYTES, data.size - offset)
            writeWithTimeout(socket, output, data, offset, chunk)
            offset += chunk
            if (offset < data.size) delay(CHUNK_PACE_MS)
        }
    }

    internal fun stripDataUrlPrefix(dataUrl: String): String {
        val comma = dataUrl.indexOf(',')
        return if (dataUrl.startsWith("data:") && comma > 0) dataUrl.substring(comma + 1) else dataUrl
    }

    internal data class PackedMonoImage(
        val widthPx: Int,
        val heightPx: Int,
        val bytesPerRow: Int,
        val packedBytes: ByteArray
    )

    /**
     * Draw a bordered thermal-style receipt slip entirely with Canvas text primitives.
     */
    internal fun renderNativeMonochromeSlip(
        widthPx: Int,
        receiptTitle: String,
        receiptLines: List<String>
    ): Bitmap {
        val slipScale = when {
            widthPx >= WIDTH_80MM_PX -> 1.2f
            else -> 1.0f
        }

        val pad = (14 * slipScale).toInt()
        val headerSize = 26f * slipScale
        val bodySize = 20f * slipScale
        val lineStep = 34 * slipScale
        val lineGap = lineStep.toInt()

        val heightPx =
            (120 * slipScale).toInt() + receiptLines.size * lineGap + (64 * slipScale).toInt()

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val border = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        canvas.drawRect(
            6f,
            6f,
            (widthPx - 6).toFloat(),
            (heightPx - 6).toFloat(),
            border
        )

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = headerSize
        }
        val item = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = bodySize
        }

        var baseline = 48 * slipScale
        val cx = widthPx / 2f
        canvas.drawText(receiptTitle, cx, baseline, title)

        baseline += 18 * slipScale
        canvas.drawLine(
            pad.toFloat(),
            baseline,
            (widthPx - pad).toFloat(),
            baseline,
            border
        )
        baseline += lineStep

        receiptLines.forEach { text ->
            canvas.drawText(text, cx, baseline, item)
            baseline += lineGap
        }

        canvas.drawLine(pad.toFloat(), baseline, (widthPx - pad).toFloat(), baseline, border)

        return bitmap
    }

}
