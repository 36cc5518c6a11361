package com.tormeren.app.plugins

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.delay

internal class FeedAndCutCoroutine(
    private val call: PluginCall,
    private val plugin: BluetoothSppPlugin,
    private val adapter: BluetoothAdapter,
    private val feedLines: Int,
    private val cutPaper: Boolean,
    private val fullCut: Boolean,
    private val address: String,
) {
    suspend operator fun invoke() {
        var socket: BluetoothSocket? = null
        try {
            val device = runCatching {
                adapter.getRemoteDevice(address)
            }.getOrNull()
            if (device == null) {
                call.reject("الطابعة غير موجودة — اخترها من جديد")
                return
            }

            plugin.safeCancelDiscovery(adapter)

            val candidate = plugin.connectResilient(device)
            if (candidate == null) {
                call.reject("تعذّر الاتصال بالطابعة — تأكد أنها مشغّلة وقريبة")
                return
            }
            socket = candidate

            val out = socket.outputStream
            val payload = ByteArrayOutputStream(16)
            // ESC d n: print and feed n lines
            payload.write(byteArrayOf(0x1B, 0x64, feedLines.toByte()))
            if (cutPaper) {
                if (fullCut) {
                    payload.write(byteArrayOf(0x1D, 0x56, 0x00))
                } else {
                    payload.write(byteArrayOf(0x1D, 0x56, 0x01))
                }
            }
            plugin.writeWithTimeout(socket, out, payload.toByteArray())
            // Wait before the socket is closed
            delay(400L)
            call.resolve(JSObject().put("done", true))
        } catch (e: Exception) {
            call.reject("انقطع الاتصال بالطابعة أثناء تمرير الورق")
        } finally {
            runCatching { socket?.close() }
            plugin.isPrinting.set(false)
        }
    }
}
