/*
 * Sends one slice of a byte array through a stream, blocking until written.
 */
package com.tormeren.app.plugins

import java.io.OutputStream

/**
 * Blocking `OutputStream` send: writes the requested slice and flushes.
 */
private class WriteWithTimeoutBlock(
    private val out: OutputStream,
    private val data: ByteArray,
    private val offset: Int,
    private val length: Int,
) {
    fun write() {
        out.write(data, offset, length)
        // Flushing pushes any buffered bytes out now rather than leaving them in the stream.
        out.flush()
    }
}
