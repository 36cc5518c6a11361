package com.tormeren.app.plugins

private class LooksLikePrinterDescending : Comparator<BluetoothSppPlugin.RankedPrinter> {
    override fun compare(
        left: BluetoothSppPlugin.RankedPrinter,
        right: BluetoothSppPlugin.RankedPrinter,
    ): Int {
        return right.looksLikePrinter.compareTo(left.looksLikePrinter)
    }
}
