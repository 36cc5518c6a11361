/*
 * Waits eight seconds, then closes the socket unless the shared flag shows the write already
 * settled.
 */
package com.tormeren.app.plugins

import android.bluetooth.BluetoothSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * Closes the socket after 8 seconds unless the write has already settled.
 */
private class WatchdogBlock(
    private val settled: AtomicBoolean,
    private val socket: BluetoothSocket,
) {
    suspend fun watch() {
        delay(8000L)
        // The compare-and-set claims the flag, so the close runs at most once per flag, and close
        // errors are ignored.
        if (settled.compareAndSet(false, true)) {
            runCatching { socket.close() }
        }
    }
}
