package com.tormeren.app.plugins

import android.bluetooth.BluetoothSocket

/**
 * Runs the blocking connect of a candidate socket for `connectResilient`.
 */
private class ConnectResilientConnected(private val candidate: BluetoothSocket) {
    suspend operator fun invoke() {
        candidate.connect()
    }
}
