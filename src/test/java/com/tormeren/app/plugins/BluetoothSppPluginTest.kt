/*
 * Robolectric tests drive the BluetoothSpp plugin through the harness's call helper and check its
 * JSON answers, its Arabic error messages and the bytes it sends to a printer. Before each test
 * both Bluetooth permissions are granted and the adapter is enabled. pair() fakes a bonded device
 * with a name and an optional major class. printed() reads print output back from <printers
 * dir>/<address>.bin, the file that the PrinterStandIn shadow appends each socket's bytes to, and
 * tests compare it as a hex ESC/POS command stream.
 */
package com.tormeren.app.plugins

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.tormeren.app.PluginHarness
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

class BluetoothSppPluginTest : PluginHarness() {
    /**
     * The address that every print test pairs and prints to; it also names the output file that
     * printed() reads.
     */
    private val printer = "66:77:88:99:AA:BB"
    private val paired = mutableSetOf<BluetoothDevice>()
    private lateinit var printers: File

    @Before
    fun bluetooth() {
        // A fresh directory for each test keeps earlier output out of printed(): PrinterStandIn
        // opens its file in append mode and finds it through the printers property.
        printers = Files.createTempDirectory("printers").toFile()
        System.setProperty("printers", printers.path)
        // This is the baseline state; tests that check refusals revoke the permission or turn the
        // adapter off afterwards.
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        adapter().enable()
    }

    private fun adapter() = app.getSystemService(BluetoothManager::class.java).adapter

    private fun pair(address: String, name: String, major: Int? = null) {
        val device = adapter().getRemoteDevice(address)
        val shadow = Shadow.extract<ShadowBluetoothDevice>(device)
        shadow.setName(name)
        if (major != null) {
            // The class is built by reflection from the raw major class value. When major is null
            // no class is set, as for Car kit and XPrinter 58.
            shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, from(Int::class.javaPrimitiveType, major)))
        }
        shadow.setBondState(BluetoothDevice.BOND_BONDED)
        paired += device
        // setBondedDevices replaces the whole bonded set, so paired accumulates every device of
        // the test and passes all of them each time.
        shadowOf(adapter()).setBondedDevices(paired.toSet())
    }

    private fun printed(): String {
        val file = File(printers, "$printer.bin")
        // Each byte becomes two lowercase hex digits, so 0x1b 0x40 reads as "1b40". A missing file
        // gives "", which tests use to show that nothing was sent.
        return if (file.exists()) file.readBytes().joinToString("") { "%02x".format(it) } else ""
    }

    /**
     * With wait = false the call returns while still pending, so the test can answer a prompt or
     * start a second job before it settles.
     */
    private fun spp(method: String, options: String = "{}", wait: Boolean = true) = call("BluetoothSpp", method, options, wait)

    @Test
    fun ensurePermissionPromptsAndReportsTheAnswer() {
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        // The call is left open so that the prompt can be answered; pump then runs until the call
        // settles.
        val answer = spp("ensurePermission", wait = false)
        answerPrompt(BLUETOOTH_CONNECT)
        pump { answer.done }
        assertEquals(true, answer.answer.getBoolean("granted"))
        assertEquals(true, spp("ensurePermission").answer.getBoolean("granted"))
    }

    @Test
    fun defaultPrinterIsSavedWithAutoCutAndReported() {
        // The address is sent padded with spaces and comes back trimmed. widthPx and autoCut are
        // echoed, then read again through getDefaultPrinter and getBluetoothStatus.
        val saved = spp("saveDefaultPrinter", """{"address":" $printer ","name":"PT","widthPx":576,"autoCut":true}""").answer
        assertEquals(printer, saved.getString("address"))
        assertEquals(576, saved.getInt("widthPx"))
        assertEquals(true, saved.getBoolean("autoCut"))
        val stored = spp("getDefaultPrinter").answer.getJSObject("printer")!!
        assertEquals("PT", stored.getString("name"))
        assertEquals(true, stored.getBoolean("autoCut"))
        val status = spp("getBluetoothStatus").answer
        assertEquals(true, status.getBoolean("enabled"))
        assertEquals(true, status.getJSObject("defaultPrinter")!!.getBoolean("autoCut"))
        // An address made only of a space is refused with the invalid-address message.
        assertEquals("عنوان الطابعة غير صالح", spp("saveDefaultPrinter", """{"address":" "}""").error)
    }

    @Test
    fun pairedDevicesAreRankedPrintersFirst() {
        // Headset Printer has "Printer" in its name but an AUDIO_VIDEO class, and Label has no
        // printer word but an IMAGING class. The expected flags mark the first false and the
        // second true.
        pair("00:11:22:33:44:55", "Headset Printer", BluetoothClass.Device.Major.AUDIO_VIDEO)
        pair("22:22:22:22:22:22", "Car kit")
        pair("33:33:33:33:33:33", "Label", BluetoothClass.Device.Major.IMAGING)
        pair(printer, "XPrinter 58")
        spp("saveDefaultPrinter", """{"address":"$printer"}""")
        val list = spp("listPairedPrinters").answer.getJSONArray("printers")
        val seen = (0 until list.length()).map { list.getJSONObject(it) }
        // The two looksLikePrinter devices come first, and within each group the expected names
        // run alphabetically.
        assertEquals(listOf("Label", "XPrinter 58", "Car kit", "Headset Printer"), seen.map { it.getString("name") })
        assertEquals(listOf(true, true, false, false), seen.map { it.getBoolean("looksLikePrinter") })
        // Only the saved default is flagged.
        assertEquals(listOf(false, true, false, false), seen.map { it.getBoolean("isDefault") })
    }

    @Test
    fun printPackedMonoSendsResetRasterFeedAndCut() {
        pair(printer, "POS-58")
        // At 16 px wide each row packs into 2 bytes, so 2 rows need the 4 bytes f0 f0 0f 0f. The
        // payload after the data URL prefix is used.
        val answer = spp("printPackedMono", """{"address":"$printer","widthPx":16,"heightPx":2,"packedMonoBase64":"data:x;base64,8PAPDw==","feedLines":3,"autoCut":true}""")
        assertEquals(true, answer.answer.getBoolean("printed"))
        // ESC @ resets, then GS v 0 gives a width of 0x0002 bytes and a height of 0x0002 rows
        // (little-endian), then the 4 raster bytes, ESC d 3 to feed 3 lines and GS V 1 to cut.
        assertEquals("1b40" + "1d76300002000200" + "f0f00f0f" + "1b6403" + "1d5601", printed())
    }

    @Test
    fun printReceiptRasterDrawsLinesInBandsToTheBestGuessPrinter() {
        pair("22:22:22:22:22:22", "Car kit")
        pair(printer, "Thermal 58")
        // No address is given and no default is saved; with Car kit also paired, the plugin picks
        // Thermal 58.
        val answer = spp("printReceiptRaster", """{"lines":["Bread x2"," "]}""")
        assertEquals(printer, answer.answer.getString("address"))
        assertEquals("GS v 0 Banded", answer.answer.getString("mode"))
        val height = answer.answer.getInt("heightPx")
        val bytes = printed()
        // The first band header says 0x0030 = 48 bytes per row (384 dots) and 0x0060 = 96 rows.
        assertTrue(bytes.startsWith("1b40" + "1d76300030006000"))
        // Length in hex digits: 2 bytes of ESC @, an 8-byte header for each band of up to 96 rows
        // (count rounded up), 48 bytes per row, and 3 bytes of ESC d 4. For heightPx 200 that is 2
        // + 3·8 + 9600 + 3 = 9629 bytes, or 19258 digits.
        assertEquals((2 + (height + 95) / 96 * 8 + 48 * height + 3) * 2, bytes.length)
        // No autoCut was asked for, so the stream ends on the 4-line feed with no cut.
        assertTrue(bytes.endsWith("1b6404"))
    }

    @Test
    fun testPrintInCompatModeSendsEscStarSlices() {
        pair(printer, "POS-58")
        spp("saveDefaultPrinter", """{"address":"$printer","compatMode":true,"autoCut":true}""")
        val answer = spp("testPrint")
        assertEquals("ESC * Compat", answer.answer.getString("mode"))
        val height = answer.answer.getInt("heightPx")
        val bytes = printed()
        // After ESC @ comes ESC 3 24 (24-dot line spacing), then the first slice header ESC * 33
        // with 0x0180 = 384 columns, each 3 bytes (24 dots) tall.
        assertTrue(bytes.startsWith("1b40" + "1b3318" + "1b2a218001"))
        // Each 24-row slice is a 5-byte header, 384×3 column bytes and a line feed, 1158 bytes in
        // all. Around the slices come ESC @ (2 bytes), ESC 3 24 (3), ESC 2 (2), and ESC d 4 with
        // GS V 1 (6). A heightPx of 48 gives 2 slices and 2329 bytes.
        assertEquals((2 + 3 + (height + 23) / 24 * (5 + 384 * 3 + 1) + 2 + 6) * 2, bytes.length)
        assertTrue(bytes.endsWith("0a" + "1b32" + "1b6404" + "1d5601"))
    }

    @Test
    fun feedAndCutFeedsThenCutsFullOrPartial() {
        pair(printer, "POS-58")
        assertEquals(true, spp("feedAndCut", """{"address":"$printer","feedLines":2,"fullCut":true}""").answer.getBoolean("done"))
        spp("feedAndCut", """{"address":"$printer"}""")
        spp("feedAndCut", """{"address":"$printer","cutPaper":false,"feedLines":20}""")
        // Each call opens a new socket and the file is appended to, so three streams follow each
        // other. The first feeds 2 with a full cut (GS V 0). The second uses the defaults, feed 4
        // with a partial cut (GS V 1). The third asks for 20 lines but sends 0x0c = 12, with no
        // cut.
        assertEquals("1b6402" + "1d5600" + "1b6404" + "1d5601" + "1b640c", printed())
    }

    @Test
    fun printsNeedPermissionAndAnAdapterThatIsOn() {
        pair(printer, "POS-58")
        // A printer is paired, so each refusal below comes from the permission, adapter or support
        // check, not from a missing printer.
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        assertEquals("يجب السماح للتطبيق بصلاحية البلوتوث (الأجهزة القريبة)", spp("testPrint").error)
        // listPairedPrinters words the permission error differently from the print calls.
        assertEquals("يجب السماح للتطبيق باستخدام البلوتوث (الأجهزة القريبة)", spp("listPairedPrinters").error)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        adapter().disable()
        assertEquals("البلوتوث مطفأ — شغّل البلوتوث ثم أعد المحاولة", spp("feedAndCut").error)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("هذا الجهاز لا يدعم البلوتوث", spp("printReceiptRaster").error)
        // When Bluetooth is unsupported, getBluetoothStatus still answers, with supported false
        // rather than an error.
        assertEquals(false, spp("getBluetoothStatus").answer.getBoolean("supported"))
        // None of the refused calls wrote to the printer.
        assertEquals("", printed())
    }

    @Test
    fun printsNeedAPrinterAndOneJobAtATime() {
        pair("00:11:22:33:44:55", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO)
        // Only an audio/video device is paired, so no printer is guessed; testPrint and feedAndCut
        // word this error differently.
        assertEquals("لم يتم تحديد الطابعة — اختر طابعة بلوتوث مقترنة أولاً", spp("testPrint").error)
        assertEquals("لم يتم تحديد الطابعة", spp("feedAndCut").error)
        pair(printer, "POS-58")
        // Left running so that the next call arrives while this job holds the printer.
        val first = spp("testPrint", wait = false)
        assertEquals("توجد عملية طباعة قيد التنفيذ حالياً", spp("feedAndCut").error)
        pump { first.done }
        assertEquals(true, first.answer.getBoolean("printed"))
        assertEquals(false, spp("getBluetoothStatus").answer.getBoolean("printing"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics decode any bytes as an image
    fun printsRejectBadDataAndFreeTheJob() {
        pair(printer, "POS-58")
        // Five base64 characters can't be decoded.
        assertEquals("تعذّر فك تشفير بيانات الصورة", spp("printPackedMono", """{"widthPx":16,"heightPx":2,"packedMonoBase64":"8PAPD"}""").error)
        // 16 px by 3 rows needs 2×3 = 6 bytes, but the payload holds only 4.
        assertEquals("حجم بيانات الفاتورة غير مكتمل أو يتجاوز الحد المسموح", spp("printPackedMono", """{"widthPx":16,"heightPx":3,"packedMonoBase64":"8PAPDw=="}""").error)
        assertEquals("أبعاد صورة الفاتورة خارج النطاق المسموح", spp("printPackedMono", """{"widthPx":2048,"heightPx":2,"packedMonoBase64":"8PAPDw=="}""").error)
        assertEquals("صيغة صورة الفاتورة غير مدعومة", spp("printReceiptRaster", """{"imageBase64":"aGVsbG8="}""").error)
        // After every rejection the job slot is free again.
        assertFalse(spp("getBluetoothStatus").answer.getBoolean("printing"))
        assertEquals("", printed())
    }
}
