package com.tormeren.app.plugins

import android.bluetooth.BluetoothSocket

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

/**
 * The watchdog coroutine for `connectResilient`: it waits 5 seconds, then tries to
 * settle the shared connect attempt in its own favour. Only if it is the first side to
 * settle does it close the candidate (force-failing the connect); otherwise it simply
 * exits.
 */
private class ConnectResilientWatchdog(
    private val settled: AtomicBoolean,
    private val candidate: BluetoothSocket,
) {
    suspend operator fun invoke() {
        delay(5000L)
        if (settled.compareAndSet(false, true)) {
            runCatching { candidate.close() }
        }
    }
}
